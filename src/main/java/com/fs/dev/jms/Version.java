/*
 * Returns descriptive text through VersionDefinitionInterface: fetchDefinition gives a multi-line
 * list of entries and fetchVersion a one-line revision marker, both starting with the class's
 * string form.
 */
package com.fs.dev.jms;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {

	public java.lang.String fetchDefinition() {
		// Each appended entry ends with a newline, so the result has one entry per line.
		StringBuffer res = new StringBuffer();
		// Class.toString gives "class com.fs.dev.jms.Version", so that is the first line.
		res.append(Version.class + "\n");
		res.append("FS-20120302-094040 : Start version definition.\n");
		res.append("FS-20120302-142434 : Adopt to smart interface.\n");
		res.append("FS-20120405-165555 : Provide interface to take specific queue type (sender or receiver).\n");
		res.append("FS-20120419-113030 : Provide topic.\n");
		res.append("FS-20121001-134040 : Modify QueueReceive & QueueSend to re-connection the server in case of connection failed.\n");
		res.append("FS-20121001-151515 : Modify AMQProvider.getProvider default create queue in stead of topic.\n");
		res.append("FS-20121001-202020 : QueueReceive fixed reaper threading with sleeping.\n");
		res.append("FS-20130821-143545 : QueueReceive stop reaper thread & fixed bug null msg.\n");
		res.append("FS-20130821-165555 : QueueReceive & TopicSubscribe set reaper as daemon thread.\n");
		res.append("FS-20130821-175555 : QueueReceive renew with previous context.\n");
		res.append("FS-20130823-101010 : QueueReceive fix one stop receive with connection lost.\n");
		res.append("FS-20130830-202020 : QueueReceive support close when over retrying connect.\n");
		res.append("FS-20140531-171717 : QueueConsume support request/response config by context type=replyer.\n");
		res.append("FS-20140601-151000 : QueueConsume robust and default as replyer queue type.\n");
		res.append("FS-20140602-161616 : Refactor QueueConsume to QueueResponse & QueueRequest provided.\n");
		res.append("FS-20160303-161616 : QueueSend default lookup name from context in order to reconnected with the same name.\n");
		// Being tab-indented, this line reads as a continuation of the entry above rather than a
		// new entry.
		res.append("\t-QueueReceive do not initialize in method run coz it redundant reconnect onException.\n");
		
		return res.toString();
	}

	public java.lang.String fetchVersion() {
		// The revision tag matches the identifier that opens the last full entry in
		// fetchDefinition.
		return Version.class + "=$Revision: FS-20160303-161616 $\n";
	}
}
