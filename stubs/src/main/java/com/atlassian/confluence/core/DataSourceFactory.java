package com.atlassian.confluence.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.activation.DataSource;

import com.atlassian.core.util.ClassLoaderUtils;

/**
 * Stand-in of the host: makes mail body parts out of the web application's resources. The stand-in
 * host's web resources are the classpath's: a path "/images/x.png" is read from "images/x.png".
 */
public class DataSourceFactory {

    /** A data source of the resource at path, named name; reading it fails when the resource is missing. */
    public DataSource getServletContainerResource(final String path, final String name) {
        return new DataSource() {
            @Override
            public InputStream getInputStream() throws IOException {
                InputStream in = ClassLoaderUtils.getResourceAsStream(path, DataSourceFactory.class);
                if (in == null) {
                    throw new FileNotFoundException("No web resource " + path);
                }
                return in;
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                throw new IOException("Web resources are read-only: " + path);
            }

            @Override
            public String getContentType() {
                String type = URLConnection.guessContentTypeFromName(path);
                return type != null ? type : "application/octet-stream";
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return "DataSource[" + name + " <- " + path + "]";
            }
        };
    }
}
