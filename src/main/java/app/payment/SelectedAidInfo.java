/*
 * ReaderCommand holding a name, a list of byte-array chunks, a card input mode and CommandOptions;
 * withName returns a new instance with only the name replaced.
 */
package app.payment;

import app.network2.CommandOptions;
import java.util.List;

public final class SelectedAidInfo extends ReaderCommand {

    private final String name;
    private final List<byte[]> aids;
    private final CardInputMode cardMode;
    private final CommandOptions limits;

    public SelectedAidInfo(String name, List<byte[]> aids, CardInputMode cardMode, CommandOptions limits) {
        this.name = name;
        this.aids = aids;
        this.cardMode = cardMode;
        this.limits = limits;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<byte[]> getChunks() {
        return this.aids;
    }

    @Override
    public CardInputMode getConfig() {
        return this.cardMode;
    }

    @Override
    public CommandOptions getOptions() {
        return this.limits;
    }

    @Override
    public ReaderCommand withName(String tag) {
        // The copy is built from the getters, so it shares the same list object and options with
        // this instance.
        return new SelectedAidInfo(tag, getChunks(), getConfig(), getOptions());
    }
}
