/*
 * Lazily creates one CommandService and hands that same instance to every caller.
 */
package com.cylalix.qd.plugin_jlsb.common;

public class GetConmmonService {

	static CommandService command;
	public static CommandService getInstance(){
		if(command==null)command=new CommandService();
		return command;
	}
}
