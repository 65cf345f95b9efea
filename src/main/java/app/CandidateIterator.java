package app;

final class CandidateIterator {
	private int[] candidates;
	private int count;
	private int index;
	private int[] candidateValues;
	private final CandidateSource source;
	
	private int state;
	private int current;
	private int killerFirst, killerSecond;
	
	/**
	 * Yields current, then each killer move if positive, allowed and unlike current, then
	 * sorted candidates minus those three; 0 means exhausted.
	 */
	public final int next() {
		if(state == 0) {
			state = 1;
			if(current > 0) return current;
		}
		if(state == 1) {
			state = 2;
			if(killerFirst != current && killerFirst > 0 && source.grid.isAllowed(killerFirst)) return killerFirst;
		}
		if(state == 2) {
			state = 3;
			if(killerSecond != current && killerSecond > 0 && source.grid.isAllowed(killerSecond)) return killerSecond;
		}
		if(state == 3) {
			state = 4;
			// Filled lazily, once, only after the three fixed values are offered.
			candidates = new int[128];
			candidateValues = new int[128];
			count = source.grid.fillCandidates(candidates);
			for(int k = 0; k < count; k++) candidateValues[k] = source.history[source.grid.toIndex(candidates[k])];
			source.sortCandidates(candidates, candidateValues, 0, count);//从第0个排到第count-1个
			index = 0;
		}
		while(index < count) {
			int v = candidates[index++];
			if(v != current && v != killerFirst && v != killerSecond) return v;
		}
		return 0;
	}
	
	public CandidateIterator(CandidateSource source, int current) {
		this.source = source;
		this.current = current;
		// The killer pair is taken for the grid's ply at construction.
		killerFirst = source.killerMoves[source.grid.ply][0];
		killerSecond = source.killerMoves[source.grid.ply][1];
    } 
}
