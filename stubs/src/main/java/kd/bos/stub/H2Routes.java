// Stand-in for the kd.bos platform: the H2 databases behind kd.bos.db routes, one per route.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public final class H2Routes {

    private static final Set<String> READY = new HashSet<>();

    private H2Routes() {
    }

    // The JDBC URL of a route: system property kd.bos.db.url.<route>, else H2 in memory.
    private static String url(String route) {
        return System.getProperty("kd.bos.db.url." + route, "jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
    }

    // Opens a connection; the first use of a route applies its schema, classpath db/<route>.sql.
    public static synchronized Connection open(String route) throws SQLException {
        Connection conn = DriverManager.getConnection(url(route));
        if (!READY.contains(route)) {
            try (Statement st = conn.createStatement()) {
                for (String sql : schema(route).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
            READY.add(route);
        }
        return conn;
    }

    // Test hook: empties every database used so far; the next use applies the schema again.
    public static synchronized void reset() {
        for (String route : READY) {
            try (Connection conn = DriverManager.getConnection(url(route)); Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        READY.clear();
    }

    private static String schema(String route) {
        try (InputStream in = H2Routes.class.getResourceAsStream("/db/" + route + ".sql")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
