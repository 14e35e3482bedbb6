package com.ralnoro.finance.fraud.dbms;

import com.ralnoro.finance.fraud.dbms.util.DDLInstallerResources;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import liquibase.exception.CommandLineParsingException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.commandline.Main;

/**
 * Liquibase command line entry point for the fraud DBMS targets. The contexts are merged
 * with those from the resource bundle, the change log tables and file are derived from
 * the target context and the arguments are then passed to the superclass for execution.
 */
public class ddlInstaller extends Main {

	private static final String DEFAULTSFILE_KEY="--defaultsFile";
	private static final String CONTEXTS_KEY="--contexts";

	private String m_target="none";
	private String m_commandArgs=null;
	private String m_defaultsFileName=null;
	private String m_cmdLineContext=null;

	public static void main(String[] args) {

		ddlInstaller liqui=new ddlInstaller();
		try {
			Map<String,String> argsMap=checkArgs(args);

			liqui.setDefaultsFile(argsMap.get(DEFAULTSFILE_KEY));
			liqui.setContexts(argsMap.get(CONTEXTS_KEY));

			// The bundle base name comes from --defaultsFile, and it must be loaded before
			// createArgumentList reads contexts and password from it.
			DDLInstallerResources.setGenericBundleFile(liqui.m_defaultsFileName);

			argsMap=liqui.createArgumentList(argsMap);

			String[] argList=liqui.toArgumentList(argsMap);
			run(argList);

		} catch (CommandLineParsingException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (LiquibaseException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}	
	}

	private String[] toArgumentList(Map<String, String> argsMap) throws Exception {

		boolean resize=true;
		String targetCommand=null;
		String[] targetCommands=new String[2];
		int targetCounter=0;

		// The slot beyond the map size holds an optional command parameter.
		String[] newArgs=new String[argsMap.size()+1];

		int counter=0;
		for(String key : argsMap.keySet()){
			if(argsMap.get(key)!=null){
				newArgs[counter++]=key+"="+argsMap.get(key);
			}
			else{
				// A bare argument has a null value and is taken as the command.
				targetCommand=key;
			}
		}

		//A command may carry a parameter separated by a space
		if(targetCommand.trim().contains(" ")){
			targetCommands=targetCommand.split(" ");
		}
		else{
			targetCommands[0]=targetCommand;
		}

		//Special case for mapping preview command to updateSql 
		if(targetCommands[0].equalsIgnoreCase("preview"))
			targetCommands[0]="updateSQL";

		//The command parameter, if any, goes last
		if(targetCommands[1]!=null){
			newArgs[newArgs.length-1]=targetCommands[1];
			resize=false;
		}

		// The command sits just before its parameter, and without one the last slot stays null.
		// For example, five options plus update fill slots 0 to 4 with options, put update in slot
		// 5 and leave slot 6 null.
		newArgs[newArgs.length-2]=targetCommands[0];

		counter=0;
		String[] resizeArray=null;
		// Without a parameter, the non-null entries are copied into an array of map size, so seven
		// slots become six.
		if(resize){
			resizeArray=new String[argsMap.size()];
			for(String key : newArgs){
				if(key != null){
					resizeArray[counter++]=key;
				}
			}
			return resizeArray;
		}
		else
			return newArgs;		
	}

	private static Map<String,String> checkArgs(String[] args) throws Exception {

		String dbmsType="";
		Map<String,String> argsMap=new HashMap<String,String>();

		for(String arg : args){
			if(arg.contains("=")){
				argsMap.put(arg.substring(0,arg.indexOf("=")), arg.substring(arg.indexOf("=")+1));
			}
			else{
				argsMap.put(arg,null);
			}
		}

		return argsMap;
	}

	private void setDefaultsFile(String defaultFile) {
		m_defaultsFileName=defaultFile;
	}

	private void setContexts(String cmdLineContext) {
		m_cmdLineContext=cmdLineContext;
	}

	/**
	 * Merges the command line context with the contexts of the resource bundle and
	 * derives the change log table names and change log file from the target
	 * context, which must contain meh, sor or tdr.
	 * 
	 * @param argsMap cmd line arguments
	 * @return the completed argument map
	 * @throws Exception if the context names no valid target
	 */

	private Map<String,String> createArgumentList(Map<String,String> argsMap) throws Exception{

		String dbmsTarget="";
		String context =DDLInstallerResources.getContexts(m_cmdLineContext);

		// --contexts is replaced by the merged bundle and command line contexts.
		argsMap.put(CONTEXTS_KEY, context);

		// sor is tested first, then tdr, then meh, so a context naming several picks the earliest.
		if(context.toLowerCase().contains("sor")){
			dbmsTarget="SOR";
		}
		else if(context.toLowerCase().contains("tdr")){
			dbmsTarget="TDR";
		}
		else if(context.toLowerCase().contains("meh")){
			dbmsTarget="MEH";
		}
		else {
			throw new Exception("dbms target context not valid. Valid contexts are meh|sor|tdr");
		}

		argsMap.put("--databaseChangeLogTableName", "FMX_CHANGE_LOG_"+dbmsTarget);
		argsMap.put("--databaseChangeLogLockTableName", "FMX_CHANGE_LOG_LOCK_"+dbmsTarget);
		// For example, target SOR gives com/ralnoro/finance/fraud/dbms/sasfm.sor.changelog.xml.
		argsMap.put("--changeLogFile", "com/ralnoro/finance/fraud/dbms/sasfm."+dbmsTarget.toLowerCase()+".changelog.xml");

		// A password other than null or prompt, in any case, adds no --password here.
		String password=DDLInstallerResources.getPassword();
		//If password is not provide then wait for
		//the user to be prompted for it at the command line
		if(password==null || password.equalsIgnoreCase("prompt")){
			argsMap.put("--password","prompt");
		}

		return argsMap;
	}
}
