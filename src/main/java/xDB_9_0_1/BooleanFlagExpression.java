/*
 * Federation-set message whose flag value is always the byte 1; the set is passed unchanged to the
 * superclass.
 */
package xDB_9_0_1;

public final class BooleanFlagExpression extends FederationSetMessage {
    public BooleanFlagExpression(final RemoteFederationSet federationSet) {
        super(federationSet);
    }
    
    @Override
    public byte getFlagValue() {
        return (byte)1;
    }
}
