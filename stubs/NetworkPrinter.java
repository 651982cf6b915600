/*
 * Stand-in for the shop's network receipt printer. Run it inside the stand-in LAN's printer
 * namespace (lan.sh): it listens on port 9100, takes raw TCP jobs one after another and appends
 * each job's bytes to the file given as its argument.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        Path output = Path.of(args[0]);
        try (ServerSocket server = new ServerSocket(9100)) {
            while (true) {
                try (Socket job = server.accept();
                     InputStream input = job.getInputStream();
                     OutputStream file = Files.newOutputStream(output,
                         StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    input.transferTo(file);
                }
            }
        }
    }
}
