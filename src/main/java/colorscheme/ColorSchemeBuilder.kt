package colorscheme

/** The colour scheme of a custom tab; the default scheme sets nothing. */
class ColorSchemeBuilder
