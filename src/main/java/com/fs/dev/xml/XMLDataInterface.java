package com.fs.dev.xml;

import java.sql.Connection;
import java.util.Map;

/**
 * execution unit of QueueService, runs on each XML message.
 */
public interface XMLDataInterface {

	/**
	 * A unit such as RecordSample uses the connection inside loadXML, so setConnection has to come
	 * before the first message.
	 */
	public void init(Map map);

	public void setConnection(Connection connection);

	/**
	 * @return	true when the message was executed completely
	 */
	public boolean loadXML(String xml) throws Exception;
}
