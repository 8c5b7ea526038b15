/*
 * Coordinates one bid round. startRtb launches a background requester for each recognised key in
 * rtbKeys, then starts a timer thread. That thread waits timeoutMillis, closes the round and asks
 * the SecondPriceSelector for the winner. Requesters report back through onBidResult, which is
 * synchronized and drops results that come after close or carry no price. The RtbResultCallback
 * receives either the selector's result or one built by createErrorResult.
 */
package jp.tjkapp.adfurikunsdk;

import java.util.Arrays;

class RtbBasicMediator implements BidCallback {
    private AdfurikunLogger logger;
    private boolean closed;
    private BidSelector calculator;
    /**
     * Static, so it is shared by every mediator; changing it alters the wait of each later round.
     * The default is 2000 ms.
     */
    public static int timeoutMillis = 2000;

    public RtbBasicMediator() {
    }

    public void startRtb(AdRequestParams adRequestParams, final RtbResultCallback rtbResultStr) {
        logger = adRequestParams.getLogger();
        logger.logVerbose(Constants.TAG, "---mediator start---");
        logger.logVerbose(Constants.TAG, "--request param---");
        logger.logVerbose(Constants.TAG, adRequestParams.toString());

        // A new selector for each startRtb call, so bids from an earlier round are not mixed in.
        calculator = SecondPriceSelector.create(logger);

        try {
            String[] keyStr = adRequestParams.getRtbKeys();
            logger.logVerbose(Constants.TAG, "--RTBBasicMediator:start:rtbKeys:" + Arrays.toString(keyStr) + "---");
            // A null key array or a non-numeric key throws here and ends in the error result.
            // Runners already started for earlier keys keep running, but doRtb is never reached,
            // so their bids are never selected.
            for (String key : keyStr) {
                int adnKey = Integer.parseInt(key);
                switch (adnKey) {
                    case 7000: // SOCDM
                        AdnThreadRunner socdmRunner = new AdnThreadRunner();
                        socdmRunner.start(new SocdmRtbAdn(), adRequestParams, RtbBasicMediator.this);
                        break;
                    case 7001: // AdFurikun
                        AdnThreadRunner afRunner = new AdnThreadRunner();
                        afRunner.start(new AdfurikunRtbAdn(), adRequestParams, RtbBasicMediator.this);
                        break;
                    case 7002: // Dynalyst
                        AdnThreadRunner dynalystRunner = new AdnThreadRunner();
                        dynalystRunner.start(new DynalystBidRequester(), adRequestParams, RtbBasicMediator.this);
                        break;
                    case 7003: // Bypass
                        AdnThreadRunner bypassRunner = new AdnThreadRunner();
                        bypassRunner.start(new BypassBidRequester(), adRequestParams, RtbBasicMediator.this);
                        break;
                    // Unknown numeric keys are only logged; the round continues with the other
                    // networks.
                    default:
                        logger.logVerbose(Constants.TAG, "--RTBBasicMediator:start:rtbKeys not found:" + key + "---");
                        break;
                }
            }
        } catch (Exception e) {
            logger.logException(Constants.TAG, e);
            rtbResultStr.recieveRTBResult(createErrorResult());
            return;
        }

        try {
            doRtb(rtbResultStr);
        } catch (Exception e) {
            logger.logException(Constants.TAG, e);
            rtbResultStr.recieveRTBResult(createErrorResult());
        }
    }

    @Override
    synchronized public void onBidResult(BidCollector bidCollector) {
        // Bids that arrive after the timer has called close are discarded.
        if (closed) {
            return;
        }

        // Failed requests still arrive with a collector, but with a null price, and never reach
        // the selector.
        if (bidCollector == null || bidCollector.getPrice() == null) {
            return;
        }

        calculator.add(bidCollector);
    }

    public void close() {
        closed = true;
    }

    private void doRtb(final RtbResultCallback rtbResultCallback) {
        logger.logVerbose(Constants.TAG, "---doRTB---");

        // Selection runs on this separate thread after the wait, so startRtb returns right after
        // starting it, and the callback fires later on this thread.
        Thread timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitFor(timeoutMillis);
                close();

                logger.logVerbose(Constants.TAG, "---setClose---");

                // calculate may return null or a collector without a price. Both are replaced by
                // the -5 error result, with a BidError naming which case occurred.
                BidCollector calculateResult = calculator.calculate();
                if (calculateResult == null) {
                    calculateResult = createErrorResult();
                    calculateResult.addError(new BidError("Inf_RTBResult is null"));
                } else if (calculateResult.getPrice() == null) {
                    calculateResult = createErrorResult();
                    calculateResult.addError(new BidError("Inf_RTBSecondPrice is null"));
                }

                rtbResultCallback.recieveRTBResult(calculateResult);
            }
        });
        timeoutThread.start();
    }

    private BidCollector createErrorResult() {
        BidResponse tempInfo = new BidResponse();
        BidCollector tempResv = new RtbResultData();
        tempResv.setError(new AdError(-5));
        tempResv.setResponse(tempInfo);
        return tempResv;
    }

    /**
     * Synchronized because wait requires holding this object's monitor. The wait releases the
     * monitor, so onBidResult can still run during the timeout. An interrupt ends the wait early
     * and selection proceeds.
     */
    synchronized private void waitFor(long timeout) {
        try {
            wait(timeout);
        } catch (InterruptedException ignore) {
        }
    }

}
