package com.cysarel.presenter;

/**
 * The screen of an API ad: its page is shown and closed as a web ad's is.
 */
public class APIAdActivity extends WebActivity {
}
