/*
 * Parses an XML payload with DOMReader and branches on the root element's "routine" attribute. A
 * null payload is accepted at once, but any other payload needs a JDBC connection set through
 * setConnection first. The "openaccount" routine looks up the "tca" elements nested under the
 * root.
 */
package com.fs.dev.que;

import com.fs.dev.xml.XMLDataInterface;
import com.fs.dom.DOMReader;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * sample parser to illustrate SOA<br/> 
 * QueueData may expect multiple tag at 2nd level of nesting
 * 
 * */
public class QueueDataSample implements Serializable,XMLDataInterface {
	private Connection connection;
	public void init(Map map) {
		
	}

	@Override
	public boolean loadXML(String xml) throws Exception {
		if(xml == null) 
			return true;
		// setConnection must run before loadXML receives a non-null payload, or this exception is
		// thrown.
		if(connection == null)
			throw new Exception("Connection is null");
		DOMReader dom = new DOMReader();
		dom.loadXML(xml);
		Hashtable rhat = dom.getRootAttributes();
		System.out.println(rhat);
			
		String routine = (String) rhat.get("routine");
		// Checking for null first covers a root with no "routine" attribute, and the match is
		// case-sensitive, so "OpenAccount" skips this branch.
		if(routine != null && routine.equals("openaccount")){
			Vector vec = dom.getElementsByTagName("tca");
			if(vec != null){
				vec.size();
			}
			
		}
	
		return true;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	
	
	
}
