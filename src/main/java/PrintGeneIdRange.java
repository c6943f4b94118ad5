/*
 * Splits the gene ids of the ENTREZGENE table into one contiguous range per machine and writes
 * those ranges to ranges.txt, logging progress to calcGeneIdRange.log. main opens the log, then
 * reads six command-line arguments into static fields, then opens a JDBC connection with
 * autocommit off. printGeneIdRanges then counts the rows, divides the count by the machine count
 * and asks the database for each batch's end id. It reads the shared static fields and connection,
 * so processCommandArguments and connect must run first.
 */
import exception.FatalException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

public class PrintGeneIdRange {

private static String dbURL; // Database URL containing db name, host,
        // port etc.
private static String driverName; // Driver name
private static String user; //Database user
private static String passwd; //Database password
private static String dbType; // Database type
private static PrintWriter logger;

private static long noOfMachines;
private static Connection sConnection;

public static void main(String[] args) {
        try
        {
                // The second argument opens the log in append mode, so repeated runs add to the
                // same log instead of replacing it.
                logger = new PrintWriter(new FileOutputStream("calcGeneIdRange.log", true));
                processCommandArguments(args);
                sConnection = connect(driverName, dbURL, user, passwd);
                try {
                        printGeneIdRanges();
                } finally {
                        // The connection is closed even when printing fails; nothing is committed
                        // because the queries only read.
                        sConnection.close();
                }
                logger.close();
        }
        catch (FatalException fexcp) {
                logger.println("FatalException: " + fexcp);
        } catch (SQLException sqlexcp) {
                logger.println("SQLException: " + sqlexcp);
        } catch (FileNotFoundException fnf) {
                if (logger == null) {
                        // the log itself could not be opened
                        System.err.println("FileNotFoundException: " + fnf);
                } else {
                        logger.println("FileNotFoundException: " + fnf);
                }
        } finally {
                // flush error messages written after a failure
                if (logger != null) {
                        logger.close();
                }
        }
}


private static void processCommandArguments(String[] args) {
        // The six arguments are, in order: machine count, user, password, driver class, JDBC URL
        // and database type; with fewer, the log is closed and the process exits with status 1.
        if (args.length < 6) {
                logger.println("Insufficient arguments");
                logger.close();
                System.exit(1);
        }
        noOfMachines = Long.parseLong(args[0]);
        logger.println("The no of machines is : " + noOfMachines);
        user = args[1];
        passwd = args[2];
        driverName = args[3];
        dbURL = args[4];
        dbType = args[5];

        logger.println("User: " + user);
        logger.println("Password:  ********");
        logger.println("Driver:  " + driverName);
        logger.println("dbURL:  " + dbURL);
        logger.println("Database type: " + dbType);
}


public static Connection connect(String driverName, String dbURL,
        String userName, String passWord) throws FatalException
                {
                Connection connect = null;
                try {
                        logger.println("Driver name: " + driverName);
                        logger.println("dbURL name: " + dbURL);
                        logger.println("UserId: " + userName);
                        logger.println("Password: ********");
                        // Loading the driver class by name lets it register with DriverManager
                        // before getConnection; a missing class becomes a FatalException.
                        Class.forName(driverName);
                } catch (ClassNotFoundException e) {
                        throw new FatalException("driver " + driverName + " not found");
                }
                try {
                        connect = DriverManager.getConnection(dbURL, userName, passWord);

                        logger.println("connection successful");
                        /*
                         * allow connection to start the transaction now. We will
                         * have to commit explicitly.
                         */
                        connect.setAutoCommit(false);
                } catch (SQLException sqlEx) {
                        sqlEx.printStackTrace();
                        throw new FatalException("SQLException: " + sqlEx.getMessage());
                }
                return connect;
                }


private static void printGeneIdRanges() throws SQLException, FileNotFoundException {

        long totalNoOfGeneIds = 0;
        long limit = 0;
        long startGeneId = 0;
        long endGeneId = 0;
        long currentLimit = 0;

        PrintWriter prWriter = new PrintWriter(new FileOutputStream("ranges.txt"));
        try {
                Statement stmt = sConnection.createStatement();
                ResultSet totalCountRS = stmt.executeQuery("SELECT COUNT(*) FROM ENTREZGENE");
                totalCountRS.next();
                totalNoOfGeneIds = totalCountRS.getLong(1);
                logger.println("Total no of GeneIds: " + totalNoOfGeneIds);

                // Integer division, so the leftover rows fall into the last batch; for example
                // 1003 ids over 4 machines gives a batch size of 250.
                limit = totalNoOfGeneIds/noOfMachines;
                logger.println("Batch size for one machine: "+ limit);
                prWriter.println("Batch-ID\tStart Gene-Id\t End Gene-Id");
                for (int iCount = 1; iCount <= noOfMachines; iCount++) {

                        // startGeneId is still zero only on the first pass, so currentLimit takes
                        // the values limit, 2*limit, 3*limit and so on as cumulative row
                        // positions.
                        if(startGeneId > 0) {
                                currentLimit += limit;
                        } else {
                                currentLimit = limit;
                        }
                        // The last batch ends at the maximum id instead of a row position, so the
                        // remainder rows are included.
                        if(iCount < noOfMachines) {
                        endGeneId = getEndGeneID(stmt, currentLimit);
                        } else {
                                endGeneId = getMaxGeneId(stmt);
                        }

                        prWriter.println("Batch"+iCount+" :  "+ startGeneId +"\t" + endGeneId);

                        // Each batch starts one above the previous end id, so the ranges do not
                        // overlap; the first batch starts at 0.
                        startGeneId = endGeneId + 1;
                }
        } finally {
                prWriter.close();
        }
}

/**
 * Returns the gene id found near row position currentLimit in ascending id order. With
 * currentLimit 250, the Oracle query takes the largest of the first 249 ids, while the MySQL query
 * skips 250 rows and returns the 251st id. In Oracle the ordering sits in an inner subquery
 * because ROWNUM is assigned before an ORDER BY at the same level.
 */
private static long getEndGeneID(Statement stmt, long currentLimit) throws SQLException {
        ResultSet endGeneIdRS=null;

        if (dbType.equalsIgnoreCase("Oracle")) {
                endGeneIdRS=stmt.executeQuery("SELECT MAX(EGE_GENEID)" +
                        "FROM (SELECT EGE_GENEID FROM (SELECT EGE_GENEID FROM ENTREZGENE " +
                        "ORDER BY EGE_GENEID) WHERE ROWNUM < "+ currentLimit +")");
        }
        else if (dbType.equalsIgnoreCase("MySQL")) {
                endGeneIdRS=stmt.executeQuery("SELECT EGE_GENEID FROM ENTREZGENE " +
                        "order by EGE_GENEID LIMIT 1 OFFSET " + currentLimit );
        }
        else {
                // Any other database type is reported as an SQLException, which main writes to the
                // log.
                throw new SQLFeatureNotSupportedException("Database type " + dbType + " is not supported");
        }
        endGeneIdRS.next();
        return endGeneIdRS.getLong(1);
}

private static long getMaxGeneId(Statement stmt) throws SQLException {
        // Gives the end id of the final batch.
        ResultSet maxGeneIdRS = stmt.executeQuery("SELECT MAX(EGE_GENEID) FROM ENTREZGENE");
        maxGeneIdRS.next();
        return maxGeneIdRS.getLong(1);

}

}
