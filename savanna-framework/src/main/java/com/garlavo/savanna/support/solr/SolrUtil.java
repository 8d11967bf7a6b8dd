/*
 * Collects the Solr field names that a bean class binds through SolrJ's @Field annotation;
 * SolrSearchService uses them to limit which fields a query returns. Names come first from
 * annotated fields of the class and all its superclasses, then from annotated property setters. A
 * field and its setter that are both annotated add the name twice.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.util.BeanUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Solr工具类
 */
public class SolrUtil {
	
	/**
	 * 获得Java Bean类的Solr搜索字段
	 */
	public static List<String> getSearchFields(Class<?> clazz) {
		List<String> all = new ArrayList<String>();
		
		// SolrJ binds @Field on fields of any access, declared in the class or its super classes
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for (Field field: fields) {
				String name = SolrUtil.getSearchField(field, field.getName());
				if (name != null) {
					all.add(name);
				}
			}
		}
		
		// Only write methods count here; annotated getters are not looked at.
		PropertyDescriptor[] pds = BeanUtil.getPropertyDescriptors(clazz);
		for (PropertyDescriptor pd: pds) {
			Method method = pd.getWriteMethod();
			if (method != null) {
				String name = SolrUtil.getSearchField(method, pd.getName());
				if (name != null) {
					all.add(name);
				}
			}
		}
		
		return all;
	}
	
	private static String getSearchField(AnnotatedElement element, String defaultName) {
		org.apache.solr.client.solrj.beans.Field annotation = element.getAnnotation(org.apache.solr.client.solrj.beans.Field.class);
		if (annotation == null) {
			return null;
		} else {
			// The DEFAULT value means the Java name is used: @Field on "title" gives "title",
			// while @Field("t_s") gives "t_s". Elements without the annotation give null.
			return org.apache.solr.client.solrj.beans.Field.DEFAULT.equals(annotation.value())? defaultName: annotation.value();
		}
	}
}
