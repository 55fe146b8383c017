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

class AppTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/test?allowMultiQueries=true";

    @Test
    void keepsOnlySegmentPriceViews() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "")) {
            conn.createStatement().execute(Files.readString(Path.of("stubs/server-db.sql")));
        }

        App.main(new String[0]);

        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             ResultSet rs = conn.createStatement()
                     .executeQuery("SELECT PLID, ECVIEW_ID FROM ecloadedviews ORDER BY PLID, ECVIEW_ID")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "/" + rs.getInt(2));
            }
        }
        assertEquals(List.of("1/1", "2/1"), rows);
    }
}
