/*
 * Turns a DispatchResponse into a JSON string with Jackson, reading object fields directly instead
 * of getters and dropping the field names the response lists in its filter set. A new ObjectMapper
 * is configured on each call, so the filter built for one response is not shared with another.
 */
package de.cysatro.vce.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import de.cysatro.vce.webservices.DispatchResponse;
import de.cysatro.vce.webservices.DispatcherServlet;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONMapper {

	/**
	 * Entries logged here appear under the DispatcherServlet logger name.
	 */
	static final Logger logger = LogManager.getLogger(DispatcherServlet.class.getName());

	public static String getJSON(DispatchResponse dr) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Getters are ignored and fields of any visibility are written, so private fields without
		// accessors still appear in the output.
		mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		try {
			Set<String> filterFields = dr.getFilterFields();
			SimpleBeanPropertyFilter simpleBeanPropertyFilter;
			if (filterFields != null) {
				// Listed names are left out; with no set, everything is written. The id userFilter
				// takes effect only on beans annotated with @JsonFilter("userFilter").
				simpleBeanPropertyFilter = SimpleBeanPropertyFilter.serializeAllExcept(filterFields);
			} else {
				simpleBeanPropertyFilter = SimpleBeanPropertyFilter.serializeAll();
			}
			FilterProvider filterProvider = new SimpleFilterProvider().addFilter("userFilter",
					simpleBeanPropertyFilter);
			mapper.setFilterProvider(filterProvider);
			return mapper.writeValueAsString(dr);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			logger.error("Failed to dispatch repsonse: " + e.getMessage());
		}
		// Callers receive null when serialisation fails, after the error has been printed and
		// logged.
		return null;
	}
}
