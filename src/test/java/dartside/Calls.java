/*
 * Runs script lines through a CallsPlayer that prints into an in-memory buffer, and returns for
 * each play only the lines printed during it. The player is started once, and its state carries
 * over between plays.
 */
package dartside;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays calls lines against the started app, as the start does, and keeps what reached Dart. */
public final class Calls {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final CallsPlayer player = new CallsPlayer(new PrintStream(bytes, true));

    public Calls() {
        player.start();
    }

    public List<String> play(String... lines) throws Exception {
        // Clearing first keeps earlier plays' output out of this result.
        bytes.reset();
        player.play(Arrays.asList(lines));
        // A play that prints nothing still gives one empty string, as splitting an empty text
        // does.
        return new ArrayList<>(Arrays.asList(bytes.toString(StandardCharsets.UTF_8).split("\n")));
    }
}
