package com.garlavo.savanna.support.ant;

import com.garlavo.savanna.common.util.FileUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UrlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Dump file in fileset to the specfic folder.
 * 
 */
public class FileDump extends Task {

	/** The format pattern to dump. */
	private String dumpPattern;
	/** The pattern that acquired the order key. */
	private Pattern sortPattern;
	/** The filter from which to dump. */
	private String filterFrom;
	/** Flag indicating whether to append to the file. */
	private boolean append;
	/** The folder to contain scripts. */
	private String scriptdir;
	/** The file to dump to. */
	private String tofile;
	/** The source files. */
	private List fileSets;

	/**
	 * Constructor.
	 * 
	 */
	public FileDump() {
		fileSets = new ArrayList();
	}

	/**
	 * Set file pattern.
	 * 
	 * @param dumpPattern
	 *            Pattern to dump.
	 */
	public void setDumpPattern(String dumpPattern) {
		this.dumpPattern = dumpPattern;
	}

	/**
	 * Set sort pattern. If provided, then dump fileSets by that pattern.
	 * 
	 * @param sortPattern
	 *            Pattern to sort.
	 */
	public void setSortPattern(String sortPattern) {
		// An empty pattern leaves sorting off and makes the filter use the whole path.
		if (!TextUtil.isEmpty(sortPattern))
			this.sortPattern = Pattern.compile(sortPattern);
	}

	/**
	 * Set filter from.
	 * 
	 * @param filterFrom
	 *            Filter from
	 */
	public void setFilterFrom(String filterFrom) {
		this.filterFrom = filterFrom;
	}

	/**
	 * Set flag indicating whether to append to the file.
	 * 
	 * @param append
	 *            Flag indicating.
	 */
	public void setAppend(boolean append) {
		this.append = append;
	}

	/**
	 * Set the folder to contain scripts.
	 * 
	 * @param scripsdir
	 *            Folder.
	 */
	public void setScriptdir(String scripsdir) {
		this.scriptdir = scripsdir;
	}

	/**
	 * Get the folder to contain scripts.
	 * 
	 * @return Folder.
	 */
	public String getScriptdir() {
		return scriptdir;
	}

	/**
	 * Set file to dump to.
	 * 
	 * @param tofile
	 *            Filename.
	 */
	public void setTofile(String tofile) {
		this.tofile = tofile;
	}

	/**
	 * Append fileset to the sources.
	 * 
	 * @param set
	 *            Set to append.
	 */
	public void addFileset(FileSet set) {
		fileSets.add(set);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void execute() throws BuildException {
		if (TextUtil.isEmpty(tofile))
			throw new BuildException("tofile is required");

		// Without a sort pattern, entries stay in fileset order and then scanner order.
		List files = new ArrayList();
		for (int i = 0; i < fileSets.size(); i++) {
			FileSet fs = (FileSet) fileSets.get(i);
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			log("Scan files in " + ds.getBasedir());
			String[] srcFiles = ds.getIncludedFiles();
			for (int j = 0; j < srcFiles.length; j++) {
				String srcFile = srcFiles[j];
				if (isFiltered(srcFile)) {
					log("Ignored by filter from: " + srcFile);
					continue;
				}

				// Gives the fileset directory relative to the project base, e.g. base "/work/app"
				// and fileset "/work/app/db/sql" give "./db/sql".
				String dir = TextUtil.replace(ds.getBasedir().getPath(),
						getProject().getBaseDir().getPath(), ".");
				files.add(new FileEntry(i, dir, ds.getBasedir().getPath(),
						srcFile));
			}
		}
		log("Found " + files.size() + " files");

		if (sortPattern != null) {
			log("Sort files by pattern");
			Collections.sort(files);
		}

		BufferedWriter writer = null;
		try {
			// The dump file is resolved under scriptdir when one is set, the same root the copies
			// go to.
			File file = new File(UrlUtil.concat(getScriptdir(), tofile));
			log("file path:" + file.getAbsolutePath());
			if (!file.exists())
				file.createNewFile();

			// With append false, any existing content is replaced.
			writer = new BufferedWriter(new FileWriter(file, append));
			String sep = System.getProperty("line.separator");
			File tempFile = null;
			for (Iterator fi = files.iterator(); fi.hasNext();) {
				FileEntry f = (FileEntry) fi.next();
				writer.write(f.format());
				writer.write(sep);
				 // Files are copied into scriptdir under their relative folder only when scriptdir
				 // is set.
				 if (!TextUtil.isEmpty(getScriptdir()))
				 {
				 String folder =
				 UrlUtil.concat(getScriptdir(),f.getFolder());
				 tempFile = new File(folder);
				 if(!tempFile.exists())
				 {
				 tempFile.mkdirs();
				 }
				FileUtil.copy(new File(UrlUtil.concat(f.getAbsoluteFolder(),f.getFilename())),
				 new File(UrlUtil.concat(folder,f.getFilename())),true);
				 }
			}
			log("Dumped to " + tofile);
		} catch (IOException e) {
			e.printStackTrace();
			// Any write or copy failure fails the build.
			throw new BuildException("Can't write to file: " + tofile);
		} finally {
			// Errors on close are ignored so that they do not hide the build result.
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Is filtered.
	 * 
	 * @param srcFile
	 *            Test whether to discard this file.
	 * @return True means ignored sources.
	 */
	private boolean isFiltered(String srcFile) {
		if (TextUtil.isEmpty(filterFrom))
			return false;
		// With a sort pattern, the filter compares only the matched key, so a file whose name has
		// no match is always dropped; without one, the whole relative path is compared.
		String comp = srcFile;
		if (sortPattern != null) {
			Matcher m = sortPattern.matcher(srcFile);
			if (m.find())
				comp = m.group();
			else
				comp = null;
		}
		// This is a plain string comparison, so with filterFrom "2" a key "10" is dropped, because
		// "10" sorts before "2".
		return (comp == null) || (comp.compareTo(filterFrom) < 0);
	}

	/**
	 * Represent a file with id.
	 */
	class FileEntry implements Comparable {
		/** The index indicating which fileset it belongs to. */
		private int index;
		private String filename;
		private String folder;
		private String absoluteFolder;

		/**
		 * Constructor.
		 * 
		 * @param index
		 *            The fileset index.
		 * @param folder
		 *            The folder.
		 * @param absoluteFolder
		 *            The absolute folder.
		 * @param filename
		 *            The filename.
		 */
		public FileEntry(int index, String folder, String absoluteFolder,
				String filename) {
			this.index = index;
			this.folder = folder;
			this.absoluteFolder = absoluteFolder;
			this.filename = filename;
		}

		/**
		 * Get folder.
		 * 
		 * @return Folder.
		 */
		public String getFolder() {
			return folder;
		}

		/**
		 * Get filename.
		 * 
		 * @return File name
		 */
		public String getFilename() {
			return filename;
		}

		/**
		 * Get absolute folder.
		 * 
		 * @return Absolute folder.
		 */
		public String getAbsoluteFolder() {
			return absoluteFolder;
		}

		/**
		 * {@inheritDoc}
		 */
		public int compareTo(Object o) {
			FileEntry other = (FileEntry) o;

			// Sorting runs only when a sort pattern is set, so the key is always the matched text
			// or the shifted filename.
			int comp = getSortBy().compareTo(other.getSortBy());
			if (comp == 0) {
				// Equal keys keep fileset declaration order, then filename order, which makes the
				// sort deterministic.
				comp = index - other.index;
				if (comp == 0) {
					comp = filename.compareTo(other.filename);
				}
			}
			return comp;
		}

		/**
		 * Get sort by.
		 * 
		 * @return Sort by.
		 */
		public String getSortBy() {
			String sort;

			if (sortPattern == null)
				sort = filename;
			else {
				Matcher m = sortPattern.matcher(filename);

				if (m.find()) {
					sort = m.group();
				} else { /* The order-by pattern is not found in this file */
					// The "Z" prefix only moves unmatched files after keys that start with a digit
					// or an uppercase letter before Z; keys starting with a lowercase letter still
					// sort after them.
					sort = "Z" + filename; // Shift to the end.
				}
			}
			return sort;
		}

		/**
		 * Format to string.
		 * 
		 * @return Pattern expanded.
		 */
		public String format() {
			String path = UrlUtil.concat(folder, filename);

			Map map = new HashMap();
			map.put("filename", filename);
			map.put("folder", folder);
			map.put("path", path);

			// The dump pattern can use the keys filename, folder and path.
			return TextUtil.expand(dumpPattern, map);
		}
	}

}
