/*
 * Runs App end to end against a local MariaDB database and checks which ecloadedviews rows
 * survive. Each test first reloads the database from an SQL script, then runs App, then reads the
 * table back. One test calls App in this JVM; the other starts it in a child JVM whose PRICER_HOME
 * points at a temporary server home holding copied configuration and a driver archive.
 */
package se.tortevio.cleanecloadedviews;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    /**
     * allowMultiQueries=true lets loadDatabase send the whole script, with its several statements,
     * in one execute call.
     */
    private static final String URL = "jdbc:mariadb://localhost:3306/test?allowMultiQueries=true";

    @Test
    void keepsOnlySegmentPriceViews() throws Exception {
        loadDatabase();
        App.main(new String[0]);
        assertEquals(List.of("1/1", "2/1"), remainingRows());
    }

    @Test
    void deletesEveryRowWhenNoDriverIsSegment(@TempDir Path home) throws Exception {
        Path server = Path.of("stubs/server-home/R3Server");
        Files.createDirectories(home.resolve("R3Server/config"));
        Files.createDirectories(home.resolve("R3Server/DeviceFiles"));
        Files.copy(server.resolve("config/DatabaseConfiguration.xml"),
                   home.resolve("R3Server/config/DatabaseConfiguration.xml"));
        Files.copy(server.resolve("DeviceFiles/graphic2001.zip"),
                   home.resolve("R3Server/DeviceFiles/graphic2001.zip"));
        loadDatabase();

        // A child process is needed because this JVM's environment can't be changed; it reuses the
        // running java binary and class path.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                App.class.getName()).inheritIO();
        pb.environment().put("PRICER_HOME", home.toString());
        assertEquals(0, pb.start().waitFor());
        assertEquals(List.of(), remainingRows());
    }

    private static void loadDatabase() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "")) {
            conn.createStatement().execute(Files.readString(Path.of("stubs/server-db.sql")));
        }
    }

    private static List<String> remainingRows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             ResultSet rs = conn.createStatement()
                     .executeQuery("SELECT PLID, ECVIEW_ID FROM ecloadedviews ORDER BY PLID, ECVIEW_ID")) {
            while (rs.next()) {
                // Rows become "PLID/ECVIEW_ID", so PLID 2 with view 1 gives "2/1"; the ORDER BY
                // keeps list comparisons stable.
                rows.add(rs.getInt(1) + "/" + rs.getInt(2));
            }
        }
        return rows;
    }
}
