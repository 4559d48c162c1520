/*
 * Base type for commands run with a command string, output file, extraction directory and entry
 * names.
 */
package ObroVia;

    abstract class AbstractCommand extends CipherConstants {
    
         public AbstractCommand(Object o){
         super(o);}

        abstract public void run(String command, String outputFile, 
			String extractDir, String[] entriesToExtract);
        
    }
