/*
 * Jackson property filter that leaves out of serialized output every property whose name is in the
 * given set; a null set excludes nothing.
 */
package de.cysatro.vce.webservices;

import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomFilter extends SimpleBeanPropertyFilter {
	
	static final Logger logger = LogManager.getLogger(CustomFilter.class.getName());

	/**
	 * Names to exclude, kept by reference as passed to the constructor.
	 */
	private Set<String> filterFields;

	public CustomFilter(Set<String> filterFields) {
		this.filterFields = filterFields;
	}

	/**
	 * Both include overloads apply the same name test and differ only in the debug log prefix.
	 */
	protected boolean include(BeanPropertyWriter writer) {
		logger.debug("BPROW"+writer.getName());
		if (filterFields != null && filterFields.contains(writer.getName())) {
			return false;
		}

		return true;
	}

	protected boolean include(PropertyWriter writer) {
		logger.debug("PROW"+writer.getName());
		if (filterFields != null && filterFields.contains(writer.getName())) {
			return false;
		}

		return true;
	}

}
