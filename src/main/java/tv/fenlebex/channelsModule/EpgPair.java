/*
 * Holds two Program values, first and second, set once by a package-private constructor and read
 * through getters.
 */
package tv.fenlebex.channelsModule;

import tv.fenlebex.library.managers.content.api.epg.model.Program;

public class EpgPair {
    Program first;
    Program second;


    EpgPair(Program first, Program second) {
        this.first = first;
        this.second = second;
    }

    public Program getFirst() {
        return first;
    }

    public Program getSecond() {
        return second;
    }
}
