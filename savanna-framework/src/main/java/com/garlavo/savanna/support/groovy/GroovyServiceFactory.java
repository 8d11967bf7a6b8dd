/*
 * Compiles a Groovy source file into a class and keeps one lazily created instance of it as the
 * service this factory hands out. The file monitor calls onUpdateFile when the file changes, which
 * drops that instance so the next getObject call compiles the file again. The two setters may run
 * in either order; whichever runs second registers this factory as the file's listener. getObject
 * and onUpdateFile share m_service under the object lock.
 */
package com.garlavo.savanna.support.groovy;

import com.garlavo.savanna.common.io.FileListener;
import com.garlavo.savanna.common.io.FileMonitor;
import com.garlavo.savanna.common.service.AbstractServiceFactory;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;

import groovy.lang.GroovyClassLoader;

import java.io.File;

public class GroovyServiceFactory extends AbstractServiceFactory
		implements FileListener {
	private File m_groovyFile;
	private FileMonitor m_fileMonitor;
	private Object m_service;

	public void setGroovyFile(String groovyFile) {
		// Registers with the monitor only if one is already set; otherwise setFileMonitor does it
		// later.
		m_groovyFile = new File(TextUtil.expand(groovyFile));
		if (m_fileMonitor != null) {
			m_fileMonitor.addFileListener(m_groovyFile, this);
		}
	}

	public void setFileMonitor(FileMonitor fileMonitor) {
		m_fileMonitor = fileMonitor;
		if (m_groovyFile != null) {
			m_fileMonitor.addFileListener(m_groovyFile, this);
		}
	}

	public synchronized Object getObject() {
		if (m_service == null) {
			try {
				ClassLoader cl = getClass().getClassLoader();
				// A fresh loader for each compile, parented by this class's loader, so the script
				// can use framework classes.
				GroovyClassLoader gcl = new GroovyClassLoader(cl);
				Class clazz = gcl.parseClass(m_groovyFile);
				m_service = clazz.newInstance();
			} catch (Throwable th) {
				// Any failure, compile errors included, leaves m_service null, so the next call
				// tries again.
				throw NestedRuntimeException.valueOf(th);
			}
		}
		return m_service;
	}

	public void onAddFile(File file) {
	}

	public synchronized void onUpdateFile(File file) {
		m_service = null;
	}

	public void onDeleteFile(File file) {
	}
}
