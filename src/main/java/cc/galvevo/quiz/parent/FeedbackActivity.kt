package cc.galvevo.quiz.parent

import android.app.Activity

class FeedbackActivity : Activity()
