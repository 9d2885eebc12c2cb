/*
 * Checked exception whose getMessage returns only the text given to the one-argument constructor,
 * or null when built without one.
 */
package de.cysatro.vce;

public class InvalidLicenseException  extends Exception {

    private static final long serialVersionUID = -5958996153179932814L;
    String message = null;

    public InvalidLicenseException(){

    }

    public InvalidLicenseException(String error){
        message = error;
    }

    public String getMessage(){
        return this.message;
    }

}
