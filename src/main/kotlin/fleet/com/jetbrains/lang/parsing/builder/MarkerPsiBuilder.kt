package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.ITokenSequence
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Records the parser's markers over the lexemes [startLexeme, startLexeme + lexemeCount) of tokens.
 * The text is not read: the tokens hold all the builder needs.
 */
class MarkerPsiBuilder(
  @Suppress("UNUSED_PARAMETER") text: CharSequence,
  private val tokens: ITokenSequence,
  private val whitespaceTokens: TokenSet,
  private val commentTokens: TokenSet,
  private val startLexeme: Int,
  lexemeCount: Int,
) : PsiBuilder {
  private val endLexeme = startLexeme + lexemeCount
  private var current = startLexeme
  // The end of the last token advanced over, where done and collapse end a node.
  private var advancedEnd = startLexeme
  private var openMarker = -1
  private val markers = ArrayList<Marker>()

  /**
   * The markers so far. Marker 0 spans the whole range, whitespace and comments at its edges
   * included.
   */
  val root: ASTMarkers
    get() {
      val count = markers.size
      val starts = IntArray(count) { if (it == 0) startLexeme else markers[it].start }
      val ends = IntArray(count) { if (it == 0) endLexeme else markers[it].end }
      // Per parent, the end of the child last seen: the next child's offset counts from there.
      val cursors = starts.copyOf()
      val relOffsets = IntArray(count)
      for (i in 1 until count) {
        val parent = markers[i].parent
        relOffsets[i] = starts[i] - cursors[parent]
        cursors[parent] = ends[i]
      }
      val sizes = IntArray(count) { 1 }
      for (i in count - 1 downTo 1) {
        sizes[markers[i].parent] += sizes[i]
      }
      return object : ASTMarkers {
        override fun kind(i: Int) = markers[i].kind
        override fun elementType(i: Int) = markers[i].type
        override fun lexemeCount(i: Int) = ends[i] - starts[i]
        override fun lexemeRelOffset(i: Int) = relOffsets[i]
        override fun collapsed(i: Int) = markers[i].kind == 3
        override fun parent(i: Int) = markers[i].parent
        override fun subtreeSize(i: Int) = sizes[i]
      }
    }

  override fun getTokenType(): IElementType? {
    while (current < endLexeme && tokens.lexType(current).let { whitespaceTokens.contains(it) || commentTokens.contains(it) }) {
      current++
    }
    return if (current < endLexeme) tokens.lexType(current) else null
  }

  override fun advanceLexer() {
    if (getTokenType() != null) advancedEnd = ++current
  }

  override fun eof(): Boolean = getTokenType() == null

  override fun mark(): PsiBuilder.Marker {
    getTokenType()
    val marker = Marker(markers.size, openMarker, current)
    markers.add(marker)
    openMarker = marker.index
    return marker
  }

  private inner class Marker(val index: Int, val parent: Int, val start: Int) : PsiBuilder.Marker {
    var end = start
    var kind = 0
    lateinit var type: IElementType

    override fun done(type: IElementType) = finish(type, 1)

    override fun collapse(type: IElementType) = finish(type, 3)

    private fun finish(type: IElementType, kind: Int) {
      this.type = type
      this.kind = kind
      // A node with no token advanced over stays empty at its start.
      end = maxOf(start, advancedEnd)
      openMarker = parent
    }
  }
}
