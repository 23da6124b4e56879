/*
 * A parser type that takes an integer kind at construction.
 */
package parsers

import loader.Parser

class SimpleParser(kind: Int) : Parser
