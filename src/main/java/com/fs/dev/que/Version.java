/*
 * Reports this module's change log and revision as text. fetchDefinition returns the class name
 * followed by one line per recorded change, and fetchVersion returns a single revision line.
 */
package com.fs.dev.que;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {
    public String fetchDefinition() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Version.class + "\n");
        buffer.append("FS-20120305-115555 : Start version definition.\n");
        buffer.append("FS-20121001-134040 : Modified SmartQueue testing with renew queue connection.\n");
        return buffer.toString();
    }
    public String fetchVersion() {
        return Version.class + "=$Revision: FS-20121001-140404 $\n";
    }
}
