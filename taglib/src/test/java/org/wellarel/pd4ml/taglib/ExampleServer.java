package org.wellarel.pd4ml.taglib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the example web application (the JSPs of src/test/resources/webapp) in an embedded JSP
 * container on the loopback address; TagLibraryTest starts it the same way on a free port.
 */
public class ExampleServer {

    /**
     * Binds to the loopback address only. Port 0 lets the connector pick a free port, read back
     * with getLocalPort; workDir holds the container's base and work files.
     */
    static Tomcat start(int port, Path workDir) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(workDir.toString());
        // the web application's classes are looked up where this class was loaded (Maven's exec:java)
        tomcat.getServer().setParentClassLoader(ExampleServer.class.getClassLoader());
        tomcat.setHostname("127.0.0.1");
        tomcat.getConnector().setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The webapp resource must be a folder on disk, since new File of a URI inside a jar
        // throws. The empty path makes it the root context.
        Context ctx = tomcat.addWebapp("", new File(ExampleServer.class.getResource("/webapp").toURI()).getAbsolutePath());
        // the TLD and the web fragment are read from the module's class folder
        ((StandardJarScanner) ctx.getJarScanner()).setScanAllDirectories(true);
        tomcat.start();
        return tomcat;
    }

    /** Port from the system property "port", 8080 by default. */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 8080);
        Tomcat tomcat = start(port, Files.createTempDirectory("taglib-example"));
        System.out.println("open http://127.0.0.1:" + port + "/doc.jsp and http://127.0.0.1:" + port + "/forward.jsp");
        tomcat.getServer().await();
    }
}
