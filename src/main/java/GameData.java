/**
 * Type of GameScreen's gameData field, which nothing reads or writes.
 */
final class GameData {
}
