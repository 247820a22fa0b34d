// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.function.Consumer;

/** A console verb added by a stand-in plugin; args are the words after the verb. */
@FunctionalInterface
public interface ConsoleVerb {
    void run(String[] args, Consumer<String> out);
}
