/*
 * Defines integer codes for the kinds of Virtual Classroom objects, for access types and for a few
 * other items, and maps a code back to its constant name. getConstantName builds a value-to-name
 * map from this class's own int fields by reflection on its first call. It caches the map in a
 * shared static field, so later calls are plain lookups.
 */
package de.cysatro.vce.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Determine the object types of Virtual Classroom.
 */

public class VCEType {
  public static final int WORLD = 0;
  public static final int SCHOOL_CONTAINER = 1;
  public static final int SCHOOL = 2;
  /**
   * For the container codes and their element codes, the element code is the container code with a
   * 1 appended, as GRADE_CONTAINER 31 and GRADE 311.
   */
  public static final int GRADE_CONTAINER = 31;
  public static final int GRADE = 311;
  public static final int COURSE_CONTAINER = 32;
  public static final int COURSE = 321;
  public static final int PROJECT_CONTAINER = 33;
  public static final int PROJECT = 331;
  public static final int LECTURE_CONTAINER = 34;
  public static final int LECTURE = 341;
  public static final int ROOM_CONTAINER = 38;
  public static final int ROOM = 381;
  public static final int EXAM_CONTAINER = 39;
  public static final int EXAM = 391;
  public static final int EXAM_PUPIL = 392;
  public static final int TESTR  = 1391;
  public static final int TEACHER_CONTAINER = 41;
  public static final int TEACHER = 411;
  public static final int ADMIN_CONTAINER = 42;
  public static final int ADMIN = 421;
  public static final int PUPIL_CONTAINER = 43;
  public static final int PUPIL = 431;
  public static final int WORKSTATION_CONTAINER = 88;
  public static final int WORKSTATION = 881;
  public static final int RESERVATION = 551;
  public static final int RESERVATION_SCHEDULE = 552;
  public static final int RESERVATION_CONTAINER = 55;
  public static final int APPLICATION = 661;
  public static final int ZCMIMAGE = 662;
  /**
   * ZCMIMAGE and IMAGE share 662, so a reverse lookup of 662 yields only one of the two names.
   */
  public static final int IMAGE = 662;
  public static final int APPLICATION_CONTAINER = 66;
  public static final int SELFREG = 931;
  public static final int PUPILLINK = 4310;
  public static final int PUPILLINK2 = 4311;
  public static final int WKSTALINK = 4410;
  public static final int WKSTAINST = 4411;
  public static final int PUPILLO = 1430;
  public static final int PUPILLI = 1431;
  public static final int PUPILNR = 2431;
  public static final int PUPILSR = 3431;
  public static final int PUPILST = 4431;
  public static final int PUPILFR = 5431;
  public static final int PUPILFT = 6431;
  public static final int PUPILCF = 7431;
  public static final int FILEPACK = 511;
  public static final int FILE = 521;
  public static final int POLICIES_CONTAINER = 901;
  public static final int PROFILES_CONTAINER = 902;
  public static final int WSIMAGES_CONTAINER = 903;
  public static final int ADMINAPP_CONTAINER = 904;
  public static final int TEACHAPP_CONTAINER = 905;
  public static final int FILEPACK_CONTAINER = 906;
  public static final int PRINTSVC_CONTAINER = 907;
  public static final int ROOMOFF = 1341;
  public static final int ROOMON = 2341;
  public static final int WKSTALI = 1441;
  /**
   * SERVER and SERVER_CONTAINER reuse the WORKSTATION values 881 and 88, so those codes also
   * resolve to a single name.
   */
  public static final int SERVER = 881;
  public static final int SERVER_CONTAINER = 88;
  public static final int ACCESS_TYPE_READ = 70;
  public static final int ACCESS_TYPE_CREATE = 71;
  public static final int ACCESS_TYPE_MODIFY = 72;
  public static final int ACCESS_TYPE_DELETE = 73;
  public static final int ACCESS_TYPE_RENAME = 74;
  public static final int ACCESS_TYPE_PUBLIC = 75;
  public static final int ACCESS_TYPE_LINK = 76;
  public static final int ACCESS_TYPE_BLOCK = 79;
  public static final int ACCESS_TYPE_ALL = 99;
  public static final int FLAGS = 771;
  public static final int ACLS = 772;
  public static final int SETTINGS = 773;
  public static final int SCREENS = 774;
  public static final int CSV_IMPORT = 7701;
  
  /**
   * Starts null and is filled on the first getConstantName call; volatile lets other threads see a
   * fully built map once it is assigned.
   */
  private static volatile Map<Integer, String> constantNames = null;
  
  /**
   * Gets the name of the constant in this class with the given value, using reflection.
   * @param constVal The constant value to get name for.
   * @return The name of the constant, or null if no constant has this value.
   */
  public static String getConstantName(final int constVal) throws IllegalAccessException {
    Map<Integer, String> cNames;
    // The field is read once into a local, so the lookup below uses the same map that was checked.
    // Two threads may both build a map; each holds the same entries, so whichever is stored last
    // does no harm.
    if( (cNames = constantNames) == null ) {
      cNames = new HashMap<Integer, String>();
      for (final Field field : VCEType.class.getDeclaredFields()) {
        // The mask test passes when a field is static or final. The int type test leaves out
        // constantNames itself.
        if (( (field.getModifiers() & (java.lang.reflect.Modifier.STATIC | java.lang.reflect.Modifier.FINAL)) != 0 )
          && ((int.class) == field.getType())) {
          // For duplicate values the later put replaces the earlier name, and reflection does not
          // fix the field order, so which name survives is not fixed.
          cNames.put((Integer) field.get(null), field.getName());
        }
      }
      constantNames = cNames;
    }
    // Unboxed lookup, as 311 gives "GRADE"; a value with no constant, as 5, gives null.
    return cNames.get(constVal);
  }
}
