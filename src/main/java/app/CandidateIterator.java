package app;

final class CandidateIterator {
	private int[] candidates;
	private int count;
	private int index;
	private int[] candidateValues;
	private final CandidateSource source;
	
	private int state;
	private int current;
	private int excludedFirst, excludedSecond;
	
	/**
	 * Yields current, then each excluded value if positive, allowed and unlike current, then
	 * sorted candidates minus those three; 0 means exhausted.
	 */
	public final int next() {
		if(state == 0) {
			state = 1;
			if(current > 0) return current;
		}
		if(state == 1) {
			state = 2;
			if(excludedFirst != current && excludedFirst > 0 && source.engine.isAllowed(excludedFirst)) return excludedFirst;
		}
		if(state == 2) {
			state = 3;
			if(excludedSecond != current && excludedSecond > 0 && source.engine.isAllowed(excludedSecond)) return excludedSecond;
		}
		if(state == 3) {
			state = 4;
			// Filled lazily, once, only after the three fixed values are offered.
			candidates = new int[128];
			candidateValues = new int[128];
			count = source.engine.fillCandidates(candidates);
			for(int k = 0; k < count; k++) candidateValues[k] = source.indexTable[source.engine.toIndex(candidates[k])];
			source.sortCandidates(candidates, candidateValues, 0, count);//从第0个排到第count-1个
			index = 0;
		}
		while(index < count) {
			int v = candidates[index++];
			if(v != current && v != excludedFirst && v != excludedSecond) return v;
		}
		return 0;
	}
	
	public CandidateIterator(CandidateSource source, int current) {
		this.source = source;
		this.current = current;
		// The excluded pair is taken for the engine's mode at construction.
		excludedFirst = source.excludedPairs[source.engine.modeIndex][0];
		excludedSecond = source.excludedPairs[source.engine.modeIndex][1];
    } 
}
