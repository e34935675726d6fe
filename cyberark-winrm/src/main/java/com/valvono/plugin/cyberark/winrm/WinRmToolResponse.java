/*
 * Carries the outcome of one PowerShell run: either the exit code with captured stdout and stderr,
 * or the Throwable that stopped the run.
 */
package com.valvono.plugin.cyberark.winrm;

public class WinRmToolResponse {
	 private int statusCode;
     private String stdOut;
     private String stdErr;
     private Throwable exception;

     public WinRmToolResponse(int statusCode,
                    String stdOut,
                    String stdErr) {
           this.statusCode = statusCode;
           this.stdOut = stdOut;
           this.stdErr = stdErr;
           this.exception = null;
     }

     /**
      * Status -1, empty stdOut and the exception text as stdErr keep the getters non-null;
      * isExecutionFailure tells this case apart.
      */
     public WinRmToolResponse(Throwable exception) {
           this.exception = exception;
           this.stdErr = exception.toString();
           this.stdOut = "";
           this.statusCode = -1;
     }

     public int getStatusCode() {
           return statusCode;
     }

     public String getStdOut() {
           return stdOut;
     }

     public String getStdErr() {
           return stdErr;
     }

     public Throwable getException() {
           return exception;
     }

     public boolean isExecutionFailure() {
           return null != exception;
     }

}
