package ime.ui
