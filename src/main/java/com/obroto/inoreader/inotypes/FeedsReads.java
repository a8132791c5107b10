package com.obroto.inoreader.inotypes;

//Holds the read count of a feed
public class FeedsReads {
    FeedsReads() {
        feedId="";
        readCount=0;
    };

    public FeedsReads(String feedId, int readCount) {
        this.feedId = feedId;
        this.readCount = readCount;
    }

    public String feedId;
    int readCount;
}
