package com.ralrolix.utils;

import io.noties.prism4j.annotations.PrismBundle;

/**
 * Has prism4j-bundler generate GrammarLocatorDef, the Prism4j grammar locator of the code
 * highlighting in chat answers, with every grammar it bundles.
 */
@PrismBundle(includeAll = true)
class PrismGrammars {
}
