/*
 * Holds fixed build-time integrity values: protection switches, a tagged certificate-digest
 * record, and a list of bundled asset paths next to a list of hex digests.
 */
package com.quasavex.rhino.viewer;

final class IntegrityConfig {
    static final boolean RELEASE_PROTECTION = true;
    static final boolean SECURITY_REVIEW_CANDIDATE = false;
    static final int GENERATOR_VERSION = 1;
    static final String PROTECTION_MODE = "release";
    static final String OWNER_TEST_DEVICE_SHA256_HEX = "";
    static final boolean OWNER_TEST_ENABLED = false;
    /**
     * The value is stored as a tag, a colon and a 64-character hex digest.
     */
    static String EXPECTED_CERT_SHA256_RECORD = "MIREL_CERT_SHA256_V1:d18fc03ca8c0a6f81752aa68484f38d4890954900e99131ab9f402ba578e3293";

    /**
     * Both arrays hold 14 entries and are read pairwise by index, so they must keep the same
     * length and order whenever the assets change.
     */
    static final String[] ASSET_PATHS = {"assets/index-B9eyxhHE.js", "assets/index-BHhjRy8C.css", "MIREL_LEGAL_NOTICE.txt", "mirel-build-provenance.json", "brand/xiaolin-rhino-official-logo-512.png", "brand/xiaolin-wechat-qr.png", "index.html", "rhino3dm/compat/rhino3dm.js", "rhino3dm/compat/rhino3dm.wasm", "rhino3dm/rhino3dm.js", "rhino3dm/rhino3dm.wasm", "rhino3dm/wasm64/rhino3dm.js", "rhino3dm/wasm64/rhino3dm.wasm", "THIRD_PARTY_NOTICES.txt"};
    /**
     * Each entry is 64 lowercase hex characters, the length of a SHA-256 digest.
     */
    static final String[] ASSET_SHA256_HEX = {"efec280eb653d2745de5ef330cd900f6c0ab67d7ba70c71c9e253927c96f3e93", "94de07b0356b4165af846ea82f8edd58d0dd9d4c18502aa2776d5afaa03cbd00", "56af2e67ba5bd0e67305573fcee6d023654c18fc1ab2e3109bc69141c5f99646", "e36987d7f7d9d2a6fec7f5a99d3d576b4d7297d4e67cbec1a7b17d5883f28801", "210ab8d69fec867d082622a3b4203559d3110c2794abc7440de2d7afac4633dd", "cce02c573052bbab5b007637faca0e74a3662b7b0a06fde49318b719bc6296c4", "23b83ce6b7edbe06e03800d74106430f8fce9335140e021374e38472808ccedf", "147a5555f3aa34b7f21e13fcb1657d9b75e6f21245f3eab01c7f91eb7fec3e22", "d16115ca3652bbbd741883373c5860558f74d447735e12e0a562bb814efa7de5", "1e83e24a681398957a445cf82ccf1cebd529f61f31ef94e61f491c57f432e8cc", "8b3bb2b264d15838fe1d8182a9bc49638784f1ad44bd98c88d25341141699841", "36559660011007e995725eb4f5170ac325ab600afc1baab94315e8089f209fd9", "b13e18420317080989fa4983460be2850a5777f8e96623095417b5ba0d2f6672", "e57cc0562958c8738a990a431e2347e9c3abd630999af3937016d972ae216bd6"};

    /**
     * The private constructor keeps this class to static constants only.
     */
    private IntegrityConfig() {}
}
