/*
 * Groups the instance registry and the messenger used by the web view's calls to Dart, and makes
 * codecs over that registry.
 */
package unnamed;

/**
 * What the web view calls to Dart share: the instances Dart knows and the messenger.
 */
public final class PigeonHelper {
    public final InstanceRegistry instanceManager;
    public final PigeonMessenger binaryMessenger;

    public PigeonHelper(InstanceRegistry instanceManager, PigeonMessenger binaryMessenger) {
        this.instanceManager = instanceManager;
        this.binaryMessenger = binaryMessenger;
    }

    public PigeonCodec createCodec() {
        // Each codec shares instanceManager, so identifiers agree across every codec made here.
        return new PigeonCodec(instanceManager);
    }
}
