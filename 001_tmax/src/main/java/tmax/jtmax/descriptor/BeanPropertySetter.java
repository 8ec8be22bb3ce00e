package tmax.jtmax.descriptor;

import java.lang.reflect.InvocationTargetException;

/**
 * Sets one configured property on a new bean service instance.
 */
public interface BeanPropertySetter {

	void invoke(Object target) throws IllegalAccessException, InvocationTargetException;
}
