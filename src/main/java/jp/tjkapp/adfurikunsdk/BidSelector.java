package jp.tjkapp.adfurikunsdk;

/**
 * Chooses the winning bid among the results added.
 */
interface BidSelector {
    void add(BidCollector collector);

    BidCollector calculate();
}
