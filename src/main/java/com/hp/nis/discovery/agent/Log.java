/*
 * Static logging front end that writes through a shared Tracer, prefixing each traced message with
 * the current thread's name, and can echo plain messages to standard output. Callers assign
 * s_tracer before logging. Most message methods return silently while it is null, and the
 * stack-trace methods fall back to standard error. s_level gates by severity: a method returns
 * when s_level is below its level constant, and the default of 4 lets every call through.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.logger.Tracer;

/**
 * Centralized class for logging in Discovery
 */
public class Log {
    /**
     * When true, message methods also print the bare text, without the thread-name prefix, to
     * standard output; the error methods never do.
     */
    public static boolean printSysOut = false;
       
    /**
     * Threshold compared against the LOG_LEVEL constants, where lower values suppress more; at 2,
     * debug, printInfo and the array dumps return early while warn and the error methods still
     * log.
     */
    public static int s_level = 4;
    
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_WARN = 2;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_CRITICAL = 0; 
  
    public static Tracer s_tracer;
    
    public static void critical(Object obj) {
        
        // Critical messages ignore s_level and are written whenever a tracer is set.
        if (obj == null || s_tracer == null) {
            return;
        }
        // Traced at the critical level, which a tracer keeping only errors still writes; the
        // other non-error methods trace at level 4.
        s_tracer.trace(LOG_LEVEL_CRITICAL, Thread.currentThread().getName() + obj.toString());
        
        
        if (printSysOut) {
            System.out.println(obj.toString());
        }
                   
    }
    
    /**
     * Chosen over error(String, Throwable) when the argument's static type is Error, which gives
     * the "Error!: " prefix instead of "Exception!: ".
     */
    public static void error(String msg, Error e) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "Error!: " + msg;
        if (s_tracer != null) {
            s_tracer.stackTrace(LOG_LEVEL_ERROR, Thread.currentThread().getName() + err, e);
        } else {
            e.printStackTrace();    
        }
    }
    
    public static void warn(Object obj) {
        
        if (obj == null || s_tracer == null) {
            return;
        }
        // The tracer check comes before the level check, and the message is traced at the debug
        // level even though it is gated at the warn level.
        if (s_level < LOG_LEVEL_WARN) return;
        s_tracer.trace(LOG_LEVEL_DEBUG, Thread.currentThread().getName() + obj.toString());
        
        
        if (printSysOut) {
            System.out.println(obj.toString());
        }
                   
    }
      
    /**
     * Not gated by s_level, so it writes at any threshold once a tracer is set; printlog behaves
     * identically.
     */
    public static void println(Object obj) {
      
        if (obj == null || s_tracer == null) {
            return;
        }
        // The thread name is joined to the text with no separator, so a passive discovery worker's
        // line reads "[<domain>:PASSIVE-DISCOVERY-0]: " followed directly by the message.
        s_tracer.trace(LOG_LEVEL_DEBUG, Thread.currentThread().getName() + obj.toString());
        
        
        if (printSysOut) {
            System.out.println(obj.toString());
        }
                   
    }


    
    public static void printlog(Object obj) {
        
        if (obj == null || s_tracer == null) {
            return;
        }
        s_tracer.trace(LOG_LEVEL_DEBUG, Thread.currentThread().getName() + obj.toString());
        
        
        if (printSysOut) {
            System.out.println(obj.toString());
        }
                   
    }
    public static void debug(Object obj) {
        
        if (obj == null || s_tracer == null) {
            return;
        }
        if (s_level < LOG_LEVEL_DEBUG) return;
        s_tracer.trace(LOG_LEVEL_DEBUG, Thread.currentThread().getName() + obj.toString());
        
        
        if (printSysOut) {
            System.out.println(obj.toString());
        }
                
    }


    
    public static void printArray(String mesg, int[] array) {
        
        // Gated at the debug level; a null array is traced as "<mesg> is null" and returns before
        // the standard output echo.
        if (s_level < LOG_LEVEL_DEBUG) return;
        String info = "";
        if (array == null)  {
            info = mesg + " is null";
            s_tracer.trace(LOG_LEVEL_DEBUG, info);
            return;
        }
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            strBuf.append(array[i]);
            if (i < (array.length -1)) {
                strBuf.append(",");
            }       
        }
        // The message and the values are joined with no separator; mesg "ports=" with {1, 2, 3}
        // gives "ports=1,2,3", and an empty array gives only the message.
        info = mesg+strBuf.toString();
        s_tracer.trace(LOG_LEVEL_DEBUG, info);
        
        if (printSysOut) {
            System.out.println(info);
        }
        
             
    }
    
    /**
     * Produces exactly the same output as printArray.
     */
    public static void pArray(String mesg, int[] array) {
        
        if (s_level < LOG_LEVEL_DEBUG) return;
        String info = "";
        if (array == null)  {
            info = mesg + " is null";
            s_tracer.trace(LOG_LEVEL_DEBUG, info);
            return;
        }
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            strBuf.append(array[i]);
            if (i < (array.length -1)) {
                strBuf.append(",");
            }       
        }
        info = mesg+strBuf.toString();
        s_tracer.trace(LOG_LEVEL_DEBUG, info);
        
        if (printSysOut) {
            System.out.println(info);
        }
        
             
    }

    
    /**
     * A null object is logged as "ERROR: unknown"; the result is traced at the error level.
     */
    public static void printError(Object obj) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "";
        if (obj == null) {
            err = "ERROR: unknown";
        } else {
            
            
            err = "ERROR: " + obj.toString();
            
        }
        
        
        
        
        s_tracer.trace(LOG_LEVEL_ERROR, Thread.currentThread().getName() + err);
       
        
    }
    public static void error(Object obj) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "";
        if (obj == null) {
            err = "ERROR: unknown";
        } else {
         
            
            err = "ERROR: " + obj.toString();
            
        }
        
        
        
        
        s_tracer.trace(LOG_LEVEL_ERROR, Thread.currentThread().getName() + err);
       
        
    }

    /**
     * Without a tracer the stack trace goes to standard error and the message text itself is not
     * printed.
     */
    public static void error(String msg, Throwable e) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "Exception!: " + msg;
        if (s_tracer != null) {
            s_tracer.stackTrace(LOG_LEVEL_ERROR, Thread.currentThread().getName() +err ,e);
        } else {
            e.printStackTrace();    
        }
    }

    public static void printError(String msg, Throwable e) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "Exception!: " + msg;
        if (s_tracer != null) {
            s_tracer.stackTrace(LOG_LEVEL_ERROR, Thread.currentThread().getName() +err ,e);
        } else {
            e.printStackTrace();    
        }
    }
    public static void printError(String msg, Error e) {
        if (s_level < LOG_LEVEL_ERROR) return;
        String err = "Error!: " + msg;
        if (s_tracer != null) {
            s_tracer.stackTrace(LOG_LEVEL_ERROR, Thread.currentThread().getName() +err ,e);
        } else {
            e.printStackTrace();    
        }
    }
    

    public static void printInfo(Object obj) {
        
        // Gated at the info level but traced at the debug level.
        if (s_level < LOG_LEVEL_INFO) return;
        if (obj ==  null) return;
        
        
        s_tracer.trace(LOG_LEVEL_DEBUG, Thread.currentThread().getName() + obj.toString());
        
        if (printSysOut) {
           
            System.out.println(obj.toString());
            
        } 
                
    }
   
}
