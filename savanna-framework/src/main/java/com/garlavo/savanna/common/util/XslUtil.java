/*
 * Applies an XSLT stylesheet to an XML document using the JAXP TransformerFactory, either between
 * open streams or between files. The file overload opens the stylesheet, the input and the output
 * as buffered streams, hands them to the stream overload, and then closes them. Any failure
 * surfaces as an unchecked NestedRuntimeException. main runs the file overload from the command
 * line.
 */
package com.garlavo.savanna.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XSL transformation utilities.
 *
 */
public class XslUtil {

	public static void transform(File inFile, File outFile, File xslFile) 
			throws FileNotFoundException {
		InputStream is = null;
		OutputStream os = null;
		InputStream xs = null;
		try {
			// The stylesheet is opened first, so a missing stylesheet fails before the input or
			// output file is touched.
			xs = new BufferedInputStream(new FileInputStream(xslFile));
			is = new BufferedInputStream(new FileInputStream(inFile));
			if(!outFile.exists()) {
				outFile.createNewFile();
			}
			os = new BufferedOutputStream(new FileOutputStream(outFile));
			transform(is, os, xs);
		} catch (IOException e) {
			// FileNotFoundException is an IOException, so missing files are also rethrown here
			// wrapped, not as the declared exception.
			throw new NestedRuntimeException("Failed to create out file: " 
					+ outFile, e);
		} finally {
			// Close errors are swallowed so that they cannot hide an exception already thrown from
			// the try block.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (xs != null) {
					xs.close();
				}
			} catch (Exception e) {
				// Ignore
			}
		}

	}
	
	/**
	 * Execute xsl/style transformation using stream input/output.
	 */
	public static void transform(InputStream inStream, OutputStream outStream, 
			InputStream xslStream) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// The stylesheet is compiled into Templates and then gives a single Transformer, which
			// is used for this one document only.
			Templates template = factory.newTemplates(new StreamSource(
					xslStream));
			Transformer xformer = template.newTransformer();
			Source source = new StreamSource(inStream);
			Result result = new StreamResult(outStream);
			xformer.transform(source, result);
		} catch (TransformerException e) {
			throw new NestedRuntimeException(e);
		} catch (Exception e) {
			throw new NestedRuntimeException(e);
		}
	}
	
	public static void main(String[] args) throws FileNotFoundException {
		// With fewer than three arguments it prints usage and returns without transforming; any
		// further arguments are ignored.
		if(args.length < 3) {
			System.out.println("Usage: XslUtil inFilename outFilename " +
					"xslFilename");
			return;
		}
		// Argument order is input, output, stylesheet.
		transform(new File(args[0]), new File(args[1]), new File(args[2]));
	}

}
