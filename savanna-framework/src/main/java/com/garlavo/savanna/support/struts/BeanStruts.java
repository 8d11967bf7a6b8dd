/*
 * Collects one property, named by the caller and read by reflection, from every StrutsConfig bean
 * the bean manager knows about. It joins the entries into one comma-separated string, the
 * single-value form Struts expects for its config, message, tiles and validator path parameters.
 * List values and String values are both accepted, and values of any other type, including null,
 * are skipped.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 处理Struts的Bean工具类
 * </p><p>
 * 负责处理Struts的配置文件。主要处理包括：configs、messages、tiles、validators。负责将Bean中的List配置项打成String，以适应
 * Struts的机制。
 * </p><p>
 * 详情请参考：{@link StrutsConfig}
 * </p>
 * 
 * @see StrutsConfig
 */
public class BeanStruts {

	private static Logger log = Logger.getInstance(BeanStruts.class);
	// 分隔符
	private static final char SEPARATOR = ',';
	
	/**
	 * 将一个配置项字段，由List或String的配置方式合并
	 * 
	 * @param property 字段名，Java要求
	 * @return 由List配置方式合并后的字符串，以Struts配置参数
	 */
	public static String concatConfigValue(String property) {
		// 获取容器当中的Bean配置列表
		BeanManager bm = BeanManagerFactory.getBeanManager();
		// Beans are visited in the order getBeanNames returns them, so entries from earlier beans
		// appear first in the joined string.
		String[] names = bm.getBeanNames(StrutsConfig.class);
		// 初始化一个转储对象
		StringBuffer buf = new StringBuffer();
		// 遍历所有的配置，处理该配置文件
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// 取得某个单个的Bean配置对象
			StrutsConfig sc = (StrutsConfig) bm.getBean(name);
			// 取得经由java反射机制，通过该字段取得的对象
			Object val = ClassUtil.getFieldValue(sc, property);
			if(log.isDebugEnabled())log.debug("StrutsConfig-" + property + "(" + name + "): " + buf); 
			// 如果是List类型的配置方式
			if (val instanceof List) {
				// 循环取得配置项
				List list = (List) val;
				for (Iterator itr = list.iterator(); itr.hasNext();) {
					String e = (String) itr.next();
					// Empty list entries are skipped so they add no doubled commas, and each kept
					// entry is trimmed and followed by a comma, e.g. [" a.xml ", "", "b.xml"]
					// appends "a.xml,b.xml,". Every element must be a String or the cast throws
					// ClassCastException.
					if (TextUtil.isEmpty(e)) continue;
					
					// 将配置放入Buffer中，继续
					buf.append(e.trim()).append(SEPARATOR);
				}
			}
			// 如果是String类型的配置方式
			else if (val instanceof String) {
				// 去掉两边的空格，并附加，终于分隔符
				String str = ((String) val).trim();
				// A String value may itself hold several comma-separated paths and is appended
				// whole. A comma is added only when the buffer does not already end in one.
				buf.append(str);
				if(buf.length()>0&&buf.charAt(buf.length()-1)!=SEPARATOR)
					buf.append(SEPARATOR);
			}
		}
		// 最后，去掉可能有的分割符
		if(buf.length()>0&&buf.charAt(buf.length()-1)==SEPARATOR){
			// Drops the one trailing comma, so "a.xml,b.xml," becomes "a.xml,b.xml"; with no beans
			// or no usable values the result is the empty string.
			buf.deleteCharAt(buf.length()-1);
		}
		if(log.isDebugEnabled())log.debug("StrutsConfig-" + property + ": " + buf); 
		return buf.toString();
	}
}
