/*
 * Reflects a class once into cached maps of instance field names to field types, plus the public
 * non-static getter and setter matched to each field. Instances are shared through a static
 * concurrent cache keyed by class, so each class is reflected at most once per winning thread. The
 * constructor first collects fields from the topmost superclass down, keeping declaration order,
 * then resolves accessors by capitalising each field name. After construction the maps are only
 * read, so lookups need no locking.
 */
package com.alvavia.xpush.service.repository.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 클래스의 멤버(필드)와 그 getter/setter 정보를 캐시한다.
 * setter는 필드 타입을 인자로 받는 것을 고른다. (overload된 setter 대비)
 */
public class ClassInfo {
	/**
	 * Cache of built instances, one per class; concurrent so `getInstance` can run from many
	 * threads without locking.
	 */
	private static final ConcurrentMap<Class<?>, ClassInfo> classInfos = new ConcurrentHashMap<Class<?>, ClassInfo>();

	private final Map<String, Class<?>> fieldTypes = new LinkedHashMap<String, Class<?>>();
	private final Map<String, Method> getterMethods = new HashMap<String, Method>();
	private final Map<String, Method> setterMethods = new HashMap<String, Method>();

	public static ClassInfo getInstance(Class<?> clazz) {
		ClassInfo classInfo = classInfos.get(clazz);
		if (classInfo == null) {
			classInfo = new ClassInfo(clazz);
			// Two threads can both miss and build an instance. `putIfAbsent` keeps whichever was
			// stored first and the other is discarded, so every caller ends up with the same
			// instance for a class.
			ClassInfo old = classInfos.putIfAbsent(clazz, classInfo);
			if (old != null) {
				classInfo = old;
			}
		}
		return classInfo;
	}

	private ClassInfo(Class<?> clazz) {
		// 상위 클래스의 필드부터 선언 순서대로
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Walks up to but not including `Object`, inserting each class at the front. For C extends
		// B extends A the list becomes [A, B, C], so superclass fields are registered first.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				// Static and synthetic fields are skipped. A subclass field with the same name as
				// a superclass field replaces the type but keeps the earlier position, because
				// `LinkedHashMap` keeps insertion order on re-put.
				fieldTypes.put(field.getName(), field.getType());
			}
		}

		for (Map.Entry<String, Class<?>> entry : fieldTypes.entrySet()) {
			String name = entry.getKey();
			Class<?> type = entry.getValue();
			// Capitalises only the first letter, e.g. field "name" gives "getName", "isName" and
			// "setName".
			String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);

			Method getter = findMethod(clazz, "get" + suffix);
			// The "is" form is tried only for primitive `boolean`, not for `Boolean`, and only
			// when no "get" method exists.
			if (getter == null && type == boolean.class) {
				getter = findMethod(clazz, "is" + suffix);
			}
			if (getter != null) {
				getterMethods.put(name, getter);
			}

			// `getMethod` needs the exact parameter type, so among overloaded setters only the one
			// taking the field's type is picked; others are ignored.
			Method setter = findMethod(clazz, "set" + suffix, type);
			if (setter != null) {
				setterMethods.put(name, setter);
			}
		}
	}

	private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			Method method = clazz.getMethod(name, parameterTypes);
			// `getMethod` finds public methods, including inherited ones; static matches are
			// treated as absent.
			return Modifier.isStatic(method.getModifiers()) ? null : method;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * @return 멤버(필드) 이름, 선언 순서
	 */
	public Collection<String> getMembers() {
		// Key-set view of the shared cached map, in declaration order with superclass fields
		// first.
		return fieldTypes.keySet();
	}

	public Class<?> getFieldType(String memberName) {
		return fieldTypes.get(memberName);
	}

	/**
	 * @return 인자가 없는 getter, 없으면 null
	 */
	public Method getGetterMethod(String memberName) {
		return getterMethods.get(memberName);
	}

	/**
	 * @return 필드 타입을 인자로 받는 setter, 없으면 null
	 */
	public Method getSetterMethod(String memberName) {
		return setterMethods.get(memberName);
	}
}
