package xDB_9_0_1;

/**
 * The federation sets that a federation set on a server lists, by name.
 */
public final class FederationSetMapView extends FederationSetMessage {
    public FederationSetMapView(RemoteFederationSet federationSet) {
        super(federationSet);
    }

    /** This message type always reports flag value 2. */
    @Override
    public byte getFlagValue() {
        return (byte) 2;
    }
}
