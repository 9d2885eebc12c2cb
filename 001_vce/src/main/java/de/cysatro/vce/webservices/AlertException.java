package de.cysatro.vce.webservices;

/**
 * This object is a special exception type carrying a message,
 * e.g. for cases when the user shall be notified about errors at login.
 *
 */
public class AlertException extends java.lang.Exception
{
   private static final long serialVersionUID = -4209504779855257510L;

   String message = null;

   public AlertException() {

   }

   public AlertException(String error) {
      message = error;
   }

   @Override
   public String getMessage() {
      return message;
   }
}
