/*
 * Pools JDBC Connections on top of ObjectPool: create opens a connection through the given Driver,
 * or through DriverManager when no driver is set, and destroy closes it.
 */
package com.mivalor.http.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DriverConnectionPool extends ObjectPool {

    private final Driver driver;
    private final String url;

    private DriverConnectionPool(Driver driver, String url, int maxSize, int maxAge, int maxWaitToBorrow) {
        super(maxSize, maxAge, maxWaitToBorrow);

        this.driver = driver;
        this.url = url;
    }

    public DriverConnectionPool(Driver driver, String url, int maxSize) {
        // The default maxAge is 1000*60*30 = 1,800,000 ms (30 minutes) and the default wait to
        // borrow is 1000*20 = 20,000 ms.
        this(driver, url, maxSize, 1000 * 60 * 30, 1000 * 20);
    }

    private DriverConnectionPool(String driverClass, String url, ClassLoader cl, int maxSize, int maxAge, int maxWaitToBorrow) {
        this(loadDriver(driverClass, cl), url, maxSize, 1000 * 60 * 30, 1000 * 20);
    }

    public DriverConnectionPool(String driverClass, String url, ClassLoader cl, int maxSize) {
        this(driverClass, url, cl, maxSize, 1000 * 60 * 30, 1000 * 20);
    }

    /**
     * A null class loader falls back to the loader of this class. forName with true runs the
     * driver's static initialisation, and any Throwable is wrapped in a RuntimeException.
     */
    private static Driver loadDriver(final String classname, ClassLoader cl) {
           try {
               if(cl == null) {
                cl = DriverConnectionPool.class.getClassLoader();
               }
               final Class driverClass = Class.forName(classname, true, cl);
               final Driver driver = (Driver) driverClass.newInstance();
               return driver;
           } catch (Throwable e) {
               throw new RuntimeException("Could not open connection to database", e);
           }
       }

    private Connection openConnection() {

        // DriverManager's login timeout is process-wide and in seconds, so this sets 20 seconds
        // for every DriverManager login.
        DriverManager.setLoginTimeout(20);

        if(driver == null) {

            try {
                final Connection con = DriverManager.getConnection(url);
                if(con != null) return con;
            } catch (SQLException e) {
                throw new RuntimeException("Failed to create connection", e);
            }

        } else {

            final Properties properties = new Properties();
            try {
               // Driver.connect returns null when the driver does not accept the URL, which falls
               // through to the final exception. An empty Properties means no user or password
               // properties are passed.
               final Connection con = driver.connect(url, properties);
               if(con != null) return con;
            } catch (SQLException e) {
               throw new RuntimeException("Failed to create connection", e);
            }
        }

        throw new RuntimeException("Failed to create connection");

    }

    @Override
    protected final void destroy(Object o) {
        try {
            ((Connection) o).close();
        } catch (SQLException e) {
            // A failed close is only printed and not rethrown, so the pool's bookkeeping still
            // goes on.
            System.out.println("Failed to close connection");
        }
    }

    @Override
    protected final Object create() {
        return openConnection();
    }

}
