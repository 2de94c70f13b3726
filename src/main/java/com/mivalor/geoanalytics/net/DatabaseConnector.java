/*
 * Opens JDBC connections through DriverManager and runs plain text queries on them, turning any
 * SQLException into a logged DatasetException that carries the driver's message. connect supplies
 * the Connection that executeQuery takes. On success the Statement is not closed here, so the
 * caller owns it through the returned ResultSet.
 */
package com.mivalor.geoanalytics.net;

import com.mivalor.geoanalytics.datasource.DatasetException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Creates, establishes and executes building statements and queries against the data repository.
 */
public final class DatabaseConnector
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.externalconnections.DataBaseConnector");

	/**
	 * Connects to the database.
	 */
	public static Connection connect(final String repoUrl, final String userName, final String password)
	{
		final Properties props = new Properties();

		// User and password are added only when non-null and non-empty, so an empty value sends no
		// such property at all.
		if (userName != null && !userName.isEmpty())
		{
			props.put("user", userName);
		}

		if (password != null && !password.isEmpty())
		{
			props.put("password", password);
		}

		try
		{
			return DriverManager.getConnection(repoUrl, props);
		}
		catch (final SQLException e)
		{
			logger.error("Could not connect to Database. " + e.getMessage());
			throw new DatasetException("Could not connect to Database. " + e.getMessage());
		}
	}

	public static ResultSet executeQuery(final Connection con, String query)
	{
		Statement st = null;

		try
		{
			st = con.createStatement();
			// Turns each HTML-encoded apostrophe back into a single quote before execution, e.g.
			// name=&#39;x&#39; becomes name='x'.
			query = query.replaceAll("&#39;", "'");
			return st.executeQuery(query);
		}
		catch (final SQLException e)
		{
			// Handle any errors
			if (st != null)
			{
				// Closing the statement on failure is best effort; a second SQLException here is
				// ignored so the original error is the one reported.
				try
				{
					st.close();
				}
				catch (final SQLException e2)
				{
					;
				}
			}

			logger.error("Could not execute query. '" + query + "'. " + e.getMessage());
			throw new DatasetException("Could not execute query. '" + query + "'. " + e.getMessage());
		}
	}
}
