package android.app.content.ad

/** A third party's page, opened over the game page. */
class ThirdWebPage : ShowAdPage()
