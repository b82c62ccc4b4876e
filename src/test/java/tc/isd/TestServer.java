package tc.isd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import standins.StandIns;
import stubserver.StubServer;

/**
 * The stand-in server with the plugin from the test class path, as the server loads it.
 */
final class TestServer {
    final StubServer server;
    final TagCustom plugin;
    final File dataFolder;

    private TestServer(StubServer server, TagCustom plugin) {
        this.server = server;
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** Starts a server with the stand-in plugins in the folder; files written before into plugins/TagCustom are kept. */
    static TestServer start(Path folder) throws Exception {
        StubServer server = new StubServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        StandIns.install(server);
        TagCustom plugin = (TagCustom) server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        return new TestServer(server, plugin);
    }

    /** Writes a file under plugins/TagCustom before the start. */
    static void write(Path folder, String name, String text) throws IOException {
        Path file = folder.resolve("plugins/TagCustom").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    TestServer run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        return this;
    }

    /** The messages the player received, without colour codes. */
    List<String> received(String name) {
        return server.player(name).received().stream().map(TagCustom::stripColor).collect(Collectors.toList());
    }

    String last(String name) {
        List<String> messages = received(name);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Every printed line so far, without colour codes. */
    String output() {
        return server.output().stream().map(TagCustom::stripColor).collect(Collectors.joining("\n"));
    }

    String listName(String name) {
        return TagCustom.stripColor(server.player(name).getPlayerListName());
    }

    String file(String name) throws IOException {
        return Files.readString(dataFolder.toPath().resolve(name));
    }
}
