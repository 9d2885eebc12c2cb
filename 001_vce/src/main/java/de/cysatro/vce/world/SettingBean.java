/*
 * A JPA entity for one school setting: its name, a free JSON value, and the label, description,
 * category, section, three flags and position that describe it. The nested converter writes the
 * value as JSON text and reads it back as plain Jackson types. A value therefore comes back as a
 * String, Number, Boolean, List or Map, whatever object was stored. clone builds a fresh entity
 * from every field except the id.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * One named setting of a school. The value may be any JSON value (text, number, boolean, list or
 * object); the database keeps it as JSON text.
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingBean implements Cloneable {

	/**
	 * Generated by the database and ignored by Jackson in both directions, so JSON never shows or
	 * sets it.
	 */
	@JsonIgnore
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	/**
	 * The field is typed Object; the converter maps it to one CLOB text column named
	 * setting_value.
	 */
	@Convert(converter = JsonValueConverter.class)
	@Column(name = "setting_value", columnDefinition = "CLOB")
	private Object value;

	private String label;
	private String description;
	private String category;
	private String section;
	private boolean isPublicReadable;
	private boolean isEditable;
	private boolean isVisible;
	private int position;

	public SettingBean() {
	}

	public SettingBean(String name, Object value, String label, String description, String category,
			String section, boolean isPublicReadable, boolean isEditable, boolean isVisible, int position) {
		this.name = name;
		this.value = value;
		this.label = label;
		this.description = description;
		this.category = category;
		this.section = section;
		this.isPublicReadable = isPublicReadable;
		this.isEditable = isEditable;
		this.isVisible = isVisible;
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public boolean getIsPublicReadable() {
		return isPublicReadable;
	}

	public void setIsPublicReadable(boolean isPublicReadable) {
		this.isPublicReadable = isPublicReadable;
	}

	public boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** A copy without the database id, so it is stored as a row of its own. */
	@Override
	public SettingBean clone() {
		// The constructor takes the value reference as is, so a list or map value is shared by the
		// original and the copy.
		return new SettingBean(name, value, label, description, category, section, isPublicReadable,
				isEditable, isVisible, position);
	}

	/** Keeps a setting's value as JSON text in the database. */
	public static class JsonValueConverter implements AttributeConverter<Object, String> {

		private static final ObjectMapper MAPPER = new ObjectMapper();

		@Override
		public String convertToDatabaseColumn(Object value) {
			try {
				// A null value stays SQL NULL rather than the text null. A list of 1 and 2 is
				// stored as the text [1,2].
				return value == null ? null : MAPPER.writeValueAsString(value);
			} catch (JsonProcessingException e) {
				// AttributeConverter methods declare no checked exceptions, so Jackson's exception
				// is wrapped in an unchecked one.
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public Object convertToEntityAttribute(String json) {
			try {
				// Reading into Object.class yields maps, lists and boxed scalars: the text {"a":1}
				// comes back as a map holding a with 1.
				return json == null ? null : MAPPER.readValue(json, Object.class);
			} catch (JsonProcessingException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
