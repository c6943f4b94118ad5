/*
 * Tests PrintGeneIdRange end to end: each test runs its main, or a child JVM for the exit-code
 * case, and checks the files it leaves behind. rangesOnThreeMachines seeds an in-memory H2
 * database in a chosen compatibility mode and returns the lines of ranges.txt. The other tests
 * check what calcGeneIdRange.log records for too few arguments, a missing driver and a missing
 * table. Deleting the log before each test means each test reads only the lines written during its
 * own run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs PrintGeneIdRange.main as a user does, on in-memory H2, and reads the ranges.txt and
 * calcGeneIdRange.log that it writes in the working directory (target/, set in pom.xml).
 */
class PrintGeneIdRangeTest {

private static final Path LOG = Path.of("calcGeneIdRange.log");

@BeforeEach
void removeLog() throws Exception {
        Files.deleteIfExists(LOG);
}

/** Loads sql/entrezgene.sql and ten ids into H2 in the given mode, and splits them on 3 machines. */
private static List<String> rangesOnThreeMachines(String mode) throws Exception {
        // The database name equals the mode, so the MySQL and Oracle runs use separate databases.
        String url = "jdbc:h2:mem:" + mode + ";MODE=" + mode;
        // This connection keeps the in-memory database alive while main opens its own.
        try (Connection keepOpen = DriverManager.getConnection(url, "sa", "");
                Statement stmt = keepOpen.createStatement()) {
                // The path is relative to the working directory, so the script is read from the
                // sql folder beside target/.
                stmt.execute("RUNSCRIPT FROM '../sql/entrezgene.sql'");
                stmt.execute("INSERT INTO ENTREZGENE VALUES (3),(8),(15),(16),(42),(57),(90),(101),(230),(400)");
                // The arguments are, in order: machine count, user, password, driver class, URL
                // and mode.
                PrintGeneIdRange.main(new String[] {"3", "sa", "", "org.h2.Driver", url, mode});
        }
        return Files.readAllLines(Path.of("ranges.txt"));
}

@Test
void mysqlEndsEachBatchAtTheIdAtOffsetOfItsLimit() throws Exception {
        // Sorted ids are 3,8,15,16,42,57,90,...; the ends 16 and 90 sit at zero-based offsets 3
        // and 6. Each start is the previous end plus one, and the last batch runs to the largest
        // id, 400.
        assertEquals(List.of("Batch-ID\tStart Gene-Id\t End Gene-Id", "Batch1 :  0\t16",
                "Batch2 :  17\t90", "Batch3 :  91\t400"), rangesOnThreeMachines("MySQL"));
        assertTrue(Files.readAllLines(LOG).containsAll(
                List.of("Total no of GeneIds: 10", "Batch size for one machine: 3")));
}

@Test
void oracleEndsEachBatchAtTheLargestIdBelowItsRownum() throws Exception {
        // The ends 8 and 42 are the ids just before MySQL's picks, at positions 2 and 5.
        assertEquals(List.of("Batch-ID\tStart Gene-Id\t End Gene-Id", "Batch1 :  0\t8",
                "Batch2 :  9\t42", "Batch3 :  43\t400"), rangesOnThreeMachines("Oracle"));
}

@Test
void fewerThanSixArgumentsAreLoggedAndExitWithOne() throws Exception {
        // The short-argument path ends the process, so it runs in a separate JVM on the same class
        // path, and its exit code is read from waitFor.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "PrintGeneIdRange", "1").inheritIO().start();
        assertEquals(1, child.waitFor());
        assertEquals(List.of("Insufficient arguments"), Files.readAllLines(LOG));
}

@Test
void missingDriverIsLoggedAsFatalException() throws Exception {
        PrintGeneIdRange.main(new String[] {"1", "sa", "", "no.such.Driver", "jdbc:h2:mem:none", "MySQL"});
        assertTrue(Files.readAllLines(LOG).contains(
                "FatalException: exception.FatalException: driver no.such.Driver not found"));
}

@Test
void missingTableIsLoggedAsSQLException() throws Exception {
        PrintGeneIdRange.main(new String[] {"1", "sa", "", "org.h2.Driver", "jdbc:h2:mem:empty", "MySQL"});
        String log = Files.readString(LOG);
        // The leading newline checks that the SQLException entry starts its own line; the whole
        // log is the failure message.
        assertTrue(log.contains("\nSQLException: ") && log.contains("Table \"ENTREZGENE\" not found"), log);
}

}
