/* jquery.cookie.js: loaded by the HTML viewer page; the page calls none of its functions, so it stays empty. */
