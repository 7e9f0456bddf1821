/*
 * Splits a byte stream that arrives in chunks of any size into frames bounded by a start marker
 * and an end marker, and returns each frame's inner bytes without the markers. The constructor
 * picks the mode. Single prefix and suffix bytes are matched byte by byte using a state flag,
 * while byte-array markers are matched by buffering input and searching it. State persists between
 * Process calls, so a frame split across chunks is emitted when its suffix arrives, and one
 * instance should serve one stream.
 */
package com.mitevan.communication.util;

import java.util.ArrayList;
import java.util.List;

public class MyStream {

    /**
     * Chooses which branch of Process runs, and is fixed by the constructor that was used.
     */
    boolean separateBytes = false;

    byte prefix;
    byte suffix;
    public MyStream(byte prefix, byte suffix){
        separateBytes = false;
        this.prefix = prefix;
        this.suffix = suffix;
        head_count = 2;
    }


    byte[] prefixBytes;
    byte[] suffixBytes;
    public MyStream(byte[] prefixBytes, byte[] suffixBytes){
        separateBytes = true;
        this.prefixBytes = prefixBytes;
        this.suffixBytes = suffixBytes;
        // head_count is the combined marker length of one frame; for example, a two-byte prefix
        // and a one-byte suffix give 3.
        head_count = this.prefixBytes.length + this.suffixBytes.length;
    }

    public int head_count = 0;

    //--------------------
    // prefix与suffix不分开处理
    //--------------------

    List<Byte> contents = new ArrayList<Byte>();
    /**
     * True only between a prefix byte and the next suffix byte; bytes outside that window are
     * dropped.
     */
    boolean content_valid = false;

    //--------------------
    // prefix与suffix分开处理
    //--------------------
    List<Byte> buffer = new ArrayList<Byte>();



    //共有-------------
    public List<byte[]> Process(byte[] bytes, int length){

        List<byte[]> result = new ArrayList<byte[]>();
        //********************
        // prefix与suffix分开处理
        //********************
        if(separateBytes){
            //处理segment
            for(int i = 0; i < length; i++){
                buffer.add(bytes[i]);
            }
            while(true){
                // Example: with prefix [1,2], suffix [3] and buffer [9,1,2,7,8,3,5], the suffix is
                // at 5 and the backward search from 3 finds the prefix at 1. The inner length is
                // 5-1-2=2, giving [7,8], and then six bytes are consumed, leaving [5].
                int suffix_index = FindIndexForward(buffer, buffer.size(), suffixBytes);
                if(suffix_index != -1){
                    //找到suffix，到前向寻找prefix
                    int prefix_index = FindIndexBackward(buffer, suffix_index, prefixBytes);
                    if(prefix_index != -1){
                        //找到prefix，返回prefix与suffix之间的内容
                        int bytes_length = suffix_index - prefix_index - prefixBytes.length;
                        // Zero means the prefix directly precedes the suffix, and the empty frame
                        // is skipped.
                        if(bytes_length > 0){
                            byte[] bytesInner = new byte[bytes_length];
                            for(int ii = 0; ii < bytes_length; ii++){
                                bytesInner[ii] = buffer.get(prefix_index + prefixBytes.length + ii);
                            }
                            result.add(bytesInner);
                        }
                    }
                    //消费掉已处理部分
                    for(int ii = 0; ii < suffix_index + suffixBytes.length; ii++){
                        buffer.remove(0);
                    }
                }else{
                    // Without a complete suffix, the remaining bytes stay buffered for the next
                    // call.
                    break;
                }
            }
            return result;
        }

        //********************
        // prefix与suffix不分开处理
        //********************


        for (int i = 0; i < length; i++) {
            byte onebyte = bytes[i];
            if (onebyte == suffix) {
                if (content_valid) {
                    if (contents.size() > 0) {
                        byte[] bytesInner = new byte[contents.size()];
                        for (int ii = 0; ii < contents.size(); ii++) {
                            bytesInner[ii] = contents.get(ii);
                        }
                        result.add(bytesInner);
                    }
                }
                contents.clear();
                content_valid = false;
            } else if (onebyte == prefix) {
                // A repeated prefix restarts the frame and drops the bytes gathered so far.
                contents.clear();
                content_valid = true;
            } else {
                if (content_valid) {
                    contents.add(onebyte);
                }
            }
        }

        return result;
    }

    private int FindIndexForward(List<Byte> byteList, int length, byte[] bytes){
        int result = -1;
        for(int i = 0; i <= length - bytes.length; i++){
            if(Match(byteList, i, bytes)){
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the highest start at which the pattern fits entirely before position length, or -1.
     */
    private int FindIndexBackward(List<Byte> byteList, int length, byte[] bytes){
        int result = -1;
        for(int i = length - bytes.length; i >= 0; i--){
            if(Match(byteList, i, bytes)){
                result = i;
                break;
            }
        }
        return result;
    }

    private boolean Match(List<Byte> byteList, int index, byte[] bytes){
        boolean match = true;
        for (int i = 0; i < bytes.length; i++) {
            if (byteList.get(index + i) != bytes[i]) {
                match = false;
                break;
            }
        }
        return match;
    }
}
