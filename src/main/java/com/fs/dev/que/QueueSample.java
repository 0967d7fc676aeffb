/*
 * Checks an input string: null or exactly "TSO" returns true, and anything else throws. The stored
 * connection is only set and read back.
 */
package com.fs.dev.que;

import com.fs.dev.xml.XMLDataInterface;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

public class QueueSample  implements Serializable,XMLDataInterface  {
	private Connection connection;
	public Connection getConnection(){
		return connection;
	}

	@Override
	public void init(Map map) {
	}
	@Override
	public boolean loadXML(String xml) throws Exception  {
		if(xml == null) 
			return true;
		// Case-sensitive exact match, so "tso" or " TSO" throws.
		if(xml.equals("TSO")){
		}else{
			throw new Exception("Invalid data input");
		}
		return true;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	
}
