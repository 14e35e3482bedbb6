/*
 * Runs the Liquibase command line with its arguments rewritten for one fraud DBMS target.
 * checkArgs parses the arguments into a map, picks SOR, TDR or MEH from the --contexts value and
 * adds change log table names for that target. toArgumentList turns the map back into name=value
 * strings with the bare command last, mapping preview to updateSQL. Any exception prints its stack
 * trace and exits with status 1.
 */
package com.ralnoro.finance.fraud.dbms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import liquibase.exception.CommandLineParsingException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.commandline.Main;

public class DbmsInstaller extends Main {

	private static final String CONTEXT_KEY = "--contexts";

	public static void main(String[] args) {

		DbmsInstaller liqui=new DbmsInstaller();
		try {
			run(liqui.toArgumentList(checkArgs(args)));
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

		String targetCommand="";
		String[] newArgs=new String[argsMap.size()];

		int counter=0;
		// Keys with a value are written in map iteration order. A key without a value is the
		// command, and if there are several, the last one seen wins.
		for(String key : argsMap.keySet()){
			if(argsMap.get(key)!=null){
				newArgs[counter++]=key+"="+argsMap.get(key);
			}
			else{
				targetCommand=key;
			}
		}

		//Special case for mapping preview command to updateSql 
		if(targetCommand.equalsIgnoreCase("preview"))
			targetCommand="updateSQL";
		
		// With a command, counter stops one short of the array length, which leaves the final slot
		// free for it.
		if(!targetCommand.isEmpty())
			newArgs[newArgs.length-1]=targetCommand;
		return newArgs;		
	}

	private static Map<String,String> checkArgs(String[] args) throws Exception {

		String dbmsType="";
		Map<String,String> argsMap=new HashMap<String,String>();

		for(String arg : args){
			if(arg.contains("=")){
				// The split is at the first '=' only, so --url=a=b maps --url to a=b.
				argsMap.put(arg.substring(0,arg.indexOf("=")), arg.substring(arg.indexOf("=")+1));
			}
			else{
				argsMap.put(arg,null);
			}
		}

		String context=argsMap.get(CONTEXT_KEY);
		// The checks run in the order sor, tdr, meh, so --contexts=meh,sor selects SOR.
		if(context.toLowerCase().contains("sor")){
			dbmsType="SOR";
		}
		else if(context.toLowerCase().contains("tdr")){
			dbmsType="TDR";
		}
		else if(context.toLowerCase().contains("meh")){
			dbmsType="MEH";
		}
		else {
			throw new Exception("Context not valid");
		}

		argsMap.put("--databaseChangeLogTableName", "FMX_CHANGE_LOG_"+dbmsType);
		argsMap.put("--databaseChangeLogLockTableName", "FMX_CHANGE_LOG_LOCK_"+dbmsType);

		return argsMap;
	}

}
