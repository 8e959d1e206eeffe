/**
 * Holds one game object's position, life, attack, score, pattern and animation counters; create
 * puts it in play with its frame count at zero, and bomb takes it out while starting its
 * explosion.
 */
public class Unit {
	int		nX;
	int		nY;
	int		nLife;
	int		nAttack;
	int		nFrame;
	int		nAni;
	int		nItem;
	int		nPattern;
	int		nScore;
	int		nType;

	boolean	bUsed;
	boolean	bExplosion;

	public void initialize() {
		bUsed = false;
		bExplosion = false;
	}

	public void create(int x, int y) {
		nX = x;
		nY = y;
		nFrame = 0;

		bUsed = true;
		bExplosion = false;
	}

	public void create(int x, int y, int life, int attack) {
		create(x, y);

		nLife = life;
		nAttack = attack;
	}

	public void bomb() {
		bUsed = false;
		bExplosion = true;
		nAni = 0;
	}
}
