/*
 * Central table of integer type codes for the domain objects, their containers, links, locks,
 * access kinds and settings, plus a lookup from some codes to the bean class that represents them.
 * Item codes mostly extend their container code by one digit, for example GRADE_CONTAINER 31 and
 * GRADE 311. typeMap is filled once in the static initializer. getConstantName goes the other way:
 * it turns a code back into a constant name through reflection and caches the result. Several
 * names share a value, so a code does not always identify one constant.
 */
package de.cysatro.vce.type;

import de.cysatro.vce.world.Admin;
import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.Course;
import de.cysatro.vce.world.Exam;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.File;
import de.cysatro.vce.world.FilePackage;
import de.cysatro.vce.world.Grade;
import de.cysatro.vce.world.Lecture;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Project;
import de.cysatro.vce.world.Reservation;
import de.cysatro.vce.world.Room;
import de.cysatro.vce.world.School;
import de.cysatro.vce.world.Student;
import de.cysatro.vce.world.Teacher;
import de.cysatro.vce.world.Workstation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class VCEType {
	
	public static final int WORLD = 0;

	public static final int SCHOOL_CONTAINER = 1;
	public static final int SCHOOL = 2;
	public static final Class SCHOOL_CLASS = School.class;
	// GRADES_ ID
	public static final int GRADE_CONTAINER = 31;
	/**
	 * Item code built by appending 1 to its container code 31; COURSE 321, PROJECT 331, LECTURE
	 * 341 and ROOM 381 follow the same rule.
	 */
	public static final int GRADE = 311;
	public static final Class GRADE_CLASS = Grade.class;
	
	// KURSE
	public static final int COURSE_CONTAINER = 32;
	public static final int COURSE = 321;
	public static final Class COURSE_CLASS = Course.class;
	
	// PROJEKTE
	public static final int PROJECT_CONTAINER = 33;
	public static final int PROJECT = 331;
	public static final Class PROJECT_CLASS = Project.class;
	
	// VERTRETUNG_
	public static final int LECTURE_CONTAINER = 34;
	public static final int LECTURE = 341;
	public static final Class LECTURE_CLASS = Lecture.class;
		
	// ROOM_ ID
	public static final int ROOM_CONTAINER = 38;
	public static final int ROOM = 381;
	public static final Class ROOM_CLASS = Room.class;

	// EXAM_ ID
	public static final int EXAM_CONTAINER = 39;
	public static final int EXAM = 391;
	/**
	 * Second item code under the exam container 39; typeMap maps it to ExamStudent, while EXAM
	 * maps to Exam.
	 */
	public static final int EXAM_PUPIL = 392;
	public static final Class EXAM_CLASS = Exam.class;
	public static final Class EXAM_PUPIL_CLASS = ExamStudent.class;
	
	public static final int TESTR = 1391;
		
	// TEACHERS_PUPILS_
	public static final int TEACHER_CONTAINER = 41;
	public static final int TEACHER = 411;
	public static final Class TEACHER_CLASS = Teacher.class;
	
	public static final int ADMIN_CONTAINER = 42;
	public static final int ADMIN = 421;
	public static final Class ADMIN_CLASS = Admin.class;
	
	public static final int PUPIL_CONTAINER = 43;
	public static final int PUPIL = 431;
	public static final Class PUPIL_CLASS = Student.class;
	
	// WORKSTATIONS_ ID
	public static final int WORKSTATION_CONTAINER = 88;
	public static final int WORKSTATION = 881;
	public static final Class WKSTA_CLASS = Workstation.class;
	
	// RESERVATIONS_ ID
	public static final int RESERVATION = 551;
	public static final int RESERVATION_SCHEDULE = 552;
	public static final int RESERVATION_CONTAINER = 55;
	public static final Class RESERVATION_CLASS = Reservation.class;
	
	// APPLICATIONS
	public static final int APPLICATION = 661;
	public static final int ZCMIMAGE = 662;
	/**
	 * IMAGE and ZCMIMAGE both hold 662, so getConstantName may report either name for that code.
	 */
	public static final int IMAGE = 662;
	public static final int APPLICATION_CONTAINER = 66;
	public static final Class APPLICATION_CLASS = Application.class;
	
	// self registration tokens
	public static final int SELFREG = 931;
	
	// pupil/teacher links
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
	
	// fileserver related
	public static final int FILEPACK = 511;
	public static final Class FILEPACK_CLASS = FilePackage.class;
	public static final int FILE = 521;
	public static final Class FILE_CLASS = File.class;
	public static final int POLICIES_CONTAINER = 901;
	public static final int PROFILES_CONTAINER = 902;
	public static final int WSIMAGES_CONTAINER = 903;
	public static final int ADMINAPP_CONTAINER = 904;
	public static final int TEACHAPP_CONTAINER = 905;
	public static final int FILEPACK_CONTAINER = 906;
	
	public static final int PRINTSVC_CONTAINER = 907;
	
	// lock related
	public static final int ROOMOFF = 1341;
	public static final int ROOMON = 2341;
	public static final int WKSTALI = 1441;
	
	// server objects
	public static final int SERVER = 881;
	/**
	 * SERVER and SERVER_CONTAINER reuse the workstation values 881 and 88, so typeMap resolves
	 * SERVER to the Workstation class and the two kinds cannot be told apart by code.
	 */
	public static final int SERVER_CONTAINER = 88;
	
	// ACCESS TYPES
	public static final int ACCESS_TYPE_READ = 70;
	public static final int ACCESS_TYPE_CREATE = 71;
	public static final int ACCESS_TYPE_MODIFY = 72;
	public static final int ACCESS_TYPE_DELETE = 73;
	public static final int ACCESS_TYPE_RENAME = 74;
	public static final int ACCESS_TYPE_PUBLIC = 75;
	public static final int ACCESS_TYPE_LINK = 76;
	public static final int ACCESS_TYPE_BLOCK = 79;
	public static final int ACCESS_TYPE_ALL = 99;
	
	// FLAGS, ACLS, SETTINGS, SCREENS
	public static final int FLAGS = 771;
	public static final int ACLS = 772;
	public static final int SETTINGS = 773;
	public static final int SCREENS = 774;
	
	// special objects
	public static final int CSV_IMPORT = 7701;
	
	/**
	 * Code-to-bean-class lookup; only codes put in the static block are present, so container
	 * codes other than SCHOOL_CONTAINER and every link, lock or access code give null from get.
	 */
	public static final HashMap<Integer, Class<MasterBean>> typeMap=new HashMap<Integer, Class<MasterBean>>();
	
	/**
	 * Reverse lookup built lazily by getConstantName; it stays null until that method's first
	 * call.
	 */
	private static Map<Integer, String> constantNames = null;

	
	static{
		// Both SCHOOL and SCHOOL_CONTAINER resolve to School, so a lookup with either code yields
		// the same class.
		typeMap.put(VCEType.SCHOOL,VCEType.SCHOOL_CLASS);
		typeMap.put(VCEType.SCHOOL_CONTAINER,VCEType.SCHOOL_CLASS);
		typeMap.put(VCEType.GRADE,VCEType.GRADE_CLASS);
		typeMap.put(VCEType.TEACHER,VCEType.TEACHER_CLASS);
		typeMap.put(VCEType.PUPIL,VCEType.PUPIL_CLASS);
		typeMap.put(VCEType.WORKSTATION,VCEType.WKSTA_CLASS);
		typeMap.put(VCEType.ADMIN,VCEType.ADMIN_CLASS);
		typeMap.put(VCEType.COURSE,VCEType.COURSE_CLASS);
		typeMap.put(VCEType.RESERVATION,VCEType.RESERVATION_CLASS);
		typeMap.put(VCEType.APPLICATION,VCEType.APPLICATION_CLASS);
		typeMap.put(VCEType.ROOM,VCEType.ROOM_CLASS);
		typeMap.put(VCEType.EXAM,VCEType.EXAM_CLASS);
		typeMap.put(VCEType.EXAM_PUPIL,VCEType.EXAM_PUPIL_CLASS);
		typeMap.put(VCEType.FILEPACK,VCEType.FILEPACK_CLASS);
		typeMap.put(VCEType.FILE,VCEType.FILE_CLASS);
		typeMap.put(VCEType.PROJECT,VCEType.PROJECT_CLASS);
		typeMap.put(VCEType.LECTURE,VCEType.LECTURE_CLASS);
	}
	
	
	/**
	 * 
	 * @param constVal - the constant number to "resolve"
	 * @return the name of the constant as string
	 * @throws IllegalAccessException propagated
	 */
	public static String getConstantName(int constVal) throws IllegalAccessException {
		// The whole reverse map is built on the first call and reused afterwards, since the
		// constants are final and cannot change at run time.
		if (constantNames == null) {
			Map<Integer, String> cNames = new HashMap<Integer, String>();
			for (Field field : VCEType.class.getDeclaredFields()) {
				// The mask test passes when a field is static or final (either bit set); the int
				// type check keeps out typeMap, constantNames and the Class constants.
				if ( ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) && int.class.equals(field.getType())) {
					// field.get(null) reads the static value; when two constants share a value,
					// HashMap.put keeps the one reached last, and getDeclaredFields returns fields
					// in no guaranteed order.
					cNames.put((Integer) (field.get(null)), field.getName());
				}
			}
			// Assigned only after the loop finishes, so constantNames never refers to a partly
			// filled map.
			constantNames = cNames;
		}
		// A code with no matching constant, such as 12345, returns null.
		return constantNames.get(constVal);
	}
	

}
