package com.britenia.mozika.rai.khalidmss;

/** The shoutcast status read from a truncated 7.html page. */
class TruncatedHtml extends ShoutcastInfo {
}
