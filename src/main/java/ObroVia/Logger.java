package ObroVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

/**
 * The log of a connection: each line is appended, with its time, to the file that the Logfile
 * property names, when its level is at most Verbosity (default 1). Without Logfile nothing is
 * written.
 */
public class Logger {
    final ConnectionConfig connection;

    public Logger(ConnectionConfig connection) {
        this.connection = connection;
    }

    public void log(int level, String message) {
        String file = connection.getProperty("logfile");
        if (ConfigUtils.isEmpty(file) || level > ConfigUtils.toInt(connection.getProperty("verbosity"), 1)) {
            return;
        }
        synchronized (Logger.class) {
            try {
                Files.writeString(Path.of(file), OffsetDateTime.now() + " " + message + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A log that cannot be written does not stop the request.
            }
        }
    }
}
