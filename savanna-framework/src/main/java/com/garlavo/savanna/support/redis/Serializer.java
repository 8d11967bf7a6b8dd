package com.garlavo.savanna.support.redis;

import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Converts keys and values to the bytes stored in Redis: values by Java serialisation, keys and hash
 * fields that are Strings as their UTF-8 text (so that they read as they are in redis-cli), other keys
 * like values.
 */
public class Serializer {

	/**
	 * obj must be Serializable; otherwise the IOException is rethrown unchecked. A null obj writes
	 * a null reference.
	 */
	public byte[] object2bytes(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(obj);
			os.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new NestedRuntimeException("Cannot serialize " + obj, e);
		}
	}

	/**
	 * A key must be encoded the same way when written and when read. A String key and the same
	 * text wrapped in another type give different bytes.
	 */
	public byte[] object2bytes4key(Object key) {
		if (key instanceof String) {
			try {
				return ((String) key).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new NestedRuntimeException(e);
			}
		}
		return object2bytes(key);
	}

	/**
	 * The bytes must come from object2bytes. A ClassNotFoundException means the stored class is
	 * missing from this classpath.
	 */
	public Object bytes2Object(byte[] bytes) {
		try {
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return is.readObject();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new NestedRuntimeException("Cannot deserialize " + bytes.length + " bytes", e);
		} catch (ClassNotFoundException e) {
			throw new NestedRuntimeException(e);
		}
	}
}
